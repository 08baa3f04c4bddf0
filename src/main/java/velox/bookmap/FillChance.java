/*
 * Random gate built on a stored roll: rollDice draws a number in [0, 101) and the checks compare
 * that stored roll with fixed thresholds or per-index weights, so rollDice must run before the
 * checks to get a new outcome. passesBaseLimit alone draws its own fresh number instead of using
 * the stored roll.
 */
package velox.bookmap;

import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;

public class FillChance {
    /**
     * Starts at 0, so every check passes until rollDice is first called.
     */
    private double roll = 0;
    double baseLimit = 30;
    double maxLimit = 50;
    double minimumRoll = 1;
    double lowRoll = 10;
    double highRoll = 10;
    NavigableMap<Integer, Double> primaryWeights = new TreeMap<>();
    NavigableMap<Integer, Double> secondaryWeights = new TreeMap<>();

    /**
     * These values replace the field initializers, so baseLimit ends up 50 and lowRoll and
     * highRoll 5.
     */
    FillChance(){
        minimumRoll = 1;

        baseLimit = 50;
        maxLimit = 50;

        lowRoll = 5;
        highRoll = 5;

        primaryWeights.put(0, 10.0);
        primaryWeights.put(1, 8.0);
        primaryWeights.put(2, 8.0);
        primaryWeights.put(3, 8.0);
        primaryWeights.put(4, 3.0);
        primaryWeights.put(5, 3.0);
        primaryWeights.put(6, 3.0);
        primaryWeights.put(7, 2.0);
        primaryWeights.put(8, 1.0);
        primaryWeights.put(9, 1.0);

        secondaryWeights.put(0, 10.0);
        secondaryWeights.put(1, 8.0);
        secondaryWeights.put(2, 8.0);
        secondaryWeights.put(3, 8.0);
        secondaryWeights.put(4, 3.0);
        secondaryWeights.put(5, 3.0);
        secondaryWeights.put(6, 2.0);
        secondaryWeights.put(7, 2.0);
        secondaryWeights.put(8, 1.0);
        secondaryWeights.put(9, 1.0);
    }


    public final void rollDice(){
        roll = rollRandom();
    }
    public final boolean hasChance(){
        // With these weights hasChance is true exactly when roll is at most 10, the largest
        // weight, since each loop returns on any weight not below the roll.
        boolean result = belowMinimum() || belowLowRoll() || belowHighRoll();
        if(result) return result;

        for(double it : secondaryWeights.values()){
            if(roll <= it) return true;
        }

        for (double it : primaryWeights.values()) {
            if(roll <= it) return true;
        }

        return false;
    }
    public boolean belowMinimum(){ return roll <= minimumRoll;}
    public boolean belowLowRoll(){ return roll <= lowRoll;}
    public boolean belowHighRoll(){ return roll <= highRoll;}
    public boolean passesSecondary(int index){
        // floorEntry takes the nearest index at or below the argument, so index 12 uses weight
        // 1.0; a negative index finds no entry and uses 0.0.
        Map.Entry<Integer,Double> entry = secondaryWeights.floorEntry(index);
        return roll <= (entry == null? 0.0 : entry.getValue());
    }
    public boolean passesPrimary(int index) {
        Map.Entry<Integer,Double> entry = primaryWeights.floorEntry(index);
        return roll <= (entry == null? 0.0 : entry.getValue());
    }
    public boolean passesBaseLimit(){ return rollRandom() <= baseLimit;}


    private double rollRandom() {
        // The upper bound 101 is exclusive, so rolls run from 0 to just under 101.
        return ThreadLocalRandom.current().nextDouble(0, 101);
    }

}

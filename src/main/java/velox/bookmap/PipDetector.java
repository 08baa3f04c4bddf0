/*
 * Estimates a price step from observed prices. It keeps the distinct prices and the finest
 * precision exponent seen, capped per price by the server's exponent. It then reduces all prices
 * with a floating-point Euclidean GCD, rounding each remainder to the nearest tick or 1/256
 * multiple.
 */
package velox.bookmap;

import java.util.TreeSet;

import velox.api.layer1.common.NanoClock;

public class PipDetector {
    private final TreeSet<Double> levels = new TreeSet<>();
    private int pipExp = 0;
    private final long createdNanos;

    public PipDetector() {
        createdNanos = NanoClock.currentTimeNanos();
    }

    public void addLevel(double price, int serverPipExp) {
        // decimalPlaces counts the multiplications by 10 that take price*1e-5 to at least 1, e.g.
        // 1.5 gives 5 and 12.5 gives 4; the server exponent caps it.
        int optimalPipExp = Math.min(decimalPlaces(price), serverPipExp);
        pipExp = Math.max(pipExp, optimalPipExp);

        levels.add(price);
    }

    public double detectPip() {
        if (levels.size() < 2) {
            throw new RuntimeException("Can't detect pips when there are less then 2 levels");
        }
        // pipExp 2 gives a tick of 0.01.
        double pipsFromRate = Math.pow(0.1, pipExp);
        double gcd = Math.abs(levels.first());
        for (double d : levels) {
            gcd = gcdLevel(Math.abs(d), gcd, pipsFromRate);
        }
        return gcd;
    }

    public int levelCount() {
        return levels.size();
    }

    /**
     * Example with tick 0.01: for 1.5 and 1.25, 1.5 % 1.25 = 0.25, then 1.25 % 0.25 = 0, so the
     * result is 0.25.
     */
    private double gcdLevel(double larger, double smaller, double pipsFromRate) {
        assert larger > 1e-8;
        assert smaller > 1e-8;
        larger = roundToTick(larger, pipsFromRate);
        smaller = roundToTick(smaller, pipsFromRate);
        while (larger > 1e-8 && smaller > 1e-8) {
            if (larger > smaller) {
                larger = roundToTick(larger % smaller, pipsFromRate);
            } else {
                smaller = roundToTick(smaller % larger, pipsFromRate);
            }
        }
        // The loop ends when one side reaches zero, so the other side is the GCD.
        return larger > smaller ? larger : smaller;
    }

    private double roundToTick(double price, double pipsFromRate) {
        // Whichever grid is closer wins, so binary fractions survive even when the tick grid is
        // coarser.
        double closestBinaryRounding = Math.round(price * 256.0) / 256.0;
        double closestTickRounding = Math.round(price / pipsFromRate) * pipsFromRate;
        return Math.abs(price - closestBinaryRounding) < Math.abs(price - closestTickRounding)
                ? closestBinaryRounding
                : closestTickRounding;
    }

    private int decimalPlaces(double price) {
        price = Math.abs(price);
        if (price == 0) {
            return 0;
        }
        int result = 0;
        for (double scaled = price * 1e-5; scaled < 1; scaled *= 10) {
            result++;
        }
        return result;
    }

    public long getCreatedNanos() {
        return createdNanos;
    }


}

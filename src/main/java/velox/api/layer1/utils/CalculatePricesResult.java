/*
 * Holds one candidate price-axis layout: first and last axis values, the value between adjacent
 * label slots, the empty space left below and above the data range, and the label texts. A lower
 * score means less wasted space.
 */
package velox.api.layer1.utils;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
public class CalculatePricesResult {
    public double firstValue = Double.NaN;
    public double lastValue = Double.NaN;
    public double multiplier = Double.NaN;
    public double emptyTop = Double.NaN;
    public double emptyBottom = Double.NaN;
    public double priceStep; // step before division by the labels multiplier
    public String[] labels;

    public CalculatePricesResult() {
    }

    /**
     * Measures empty space in label slots, e.g. emptyBottom 0.3 plus emptyTop 0.2 with multiplier
     * 0.5 gives 1.0.
     */
    public double getScore() {
        return (emptyBottom + emptyTop) / multiplier;
    }

    public boolean isBetterThan(CalculatePricesResult other) {
        // A null other always loses, so the first candidate is taken; a NaN score compares false
        // and never wins against a real one.
        return other == null || getScore() < other.getScore();
    }

    @Override
    public String toString() {
        String result = "Labels: ";
        for (String label : labels) {
            result += "\"" + label + "\", ";
        }
        result += " " + firstValue + " " + emptyBottom + " " + lastValue + " " + emptyTop + " " + multiplier + " " + priceStep;
        return result;
    }

}

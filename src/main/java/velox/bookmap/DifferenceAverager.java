/*
 * Accumulates positive and negative sums and counts and reports their net average divided by
 * scale. Example: positive sum 10 over 3, negative sum 4 over 1 gives 6 / 2 = 3, and scale 2 gives
 * 1.5.
 */
package velox.bookmap;

public class DifferenceAverager {
    private final double scale;

    public DifferenceAverager(double scale) {
        this.scale = scale;
    }

    public int count = 0;
    public int positiveCount = 0;
    public int negativeCount = 0;
    public double positiveSum = 0;
    public double negativeSum = 0;

    public void addPositiveCount(int value) {
        positiveCount += value;
    }

    public void addNegativeCount(int value) {
        negativeCount += value;
    }

    public void addPositiveSum(double value) {
        positiveSum += value;
    }

    public void addNegativeSum(double value) {
        negativeSum += value;
    }

    public void addCount(int value) {
        count += value;
    }

    /**
     * count is not cleared here, so it keeps its value across resets.
     */
    public void reset() {
        positiveCount = 0;
        negativeCount = 0;
        positiveSum = 0;
        negativeSum = 0;
    }

    public double getAverage() {
        int diff = positiveCount - negativeCount;
        double avg = diff == 0 ? Double.NaN : ((positiveSum - negativeSum) / diff);
        // The result is NaN when nothing was counted or when the positive and negative counts
        // cancel out.
        return count == 0 || Double.isNaN(avg) ? Double.NaN : (avg / scale);
    }
}

/*
 * Computes the average change per count between two accumulated sums, (sumEnd - sumStart) /
 * (countEnd - countStart), in ticks. It returns NaN when enabled is 0 or both counts are equal.
 * For example, sums 10 and 4, counts 5 and 2 and tick size 0.5 give 6/3 = 2, so the slope is 4.
 */
package velox.bookmap;

public final class SlopeCalculator {
	public int enabled = 0;
	public int countEnd = 0;
	public int countStart = 0;
	public double sumEnd = 0;
	public double sumStart = 0;
	private final double tickSize;

	public SlopeCalculator(double tickSize) {
		this.tickSize = tickSize;
	}

	public final double getSlope() {
		int deltaCount = countEnd - countStart;
		double delta = deltaCount != 0 ? ((sumEnd - sumStart) / deltaCount) : Double.NaN;
		return enabled == 0 || Double.isNaN(delta) ? Double.NaN : (delta / tickSize);
	}
}

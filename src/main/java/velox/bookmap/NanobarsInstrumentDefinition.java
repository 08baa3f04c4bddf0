/*
 * Holds one instrument's identity and price scaling as read from a nanobars row; the two scaling
 * fields stay writable after construction.
 */
package velox.bookmap;

/**
 * Info that can be read from nanobars csv
 */
public class NanobarsInstrumentDefinition {
	public final int securityId;
	public final String symbol;
	public final String asset;
	public final String securityGroup;
	public double displayFactor;
	public double minPriceIncrement;

	public NanobarsInstrumentDefinition(int securityId, String symbol, String asset, String securityGroup,
			double displayFactor, double minPriceIncrement) {
		super();
		this.securityId = securityId;
		this.symbol = symbol;
		this.asset = asset;
		this.securityGroup = securityGroup;
		this.displayFactor = displayFactor;
		this.minPriceIncrement = minPriceIncrement;
	}

	/**
	 * Value of one price tick: a display factor of 0.01 and an increment of 25 give 0.25.
	 */
	public double getTickValue() {
		return displayFactor * minPriceIncrement;
	}

	@Override
	public String toString() {
		return "NanobarsInstrumentDefinitionEvent [securityId=" + securityId + ", symbol=" + symbol + ", asset=" + asset
				+ ", securityGroup=" + securityGroup + ", displayFactor=" + displayFactor + ", minPriceIncrement="
				+ minPriceIncrement + "]";
	}

}

/*
 * Immutable holder tying a lower and upper price bound to a DepthBook2, all set once in the
 * constructor.
 */
package velox.bookmap;

public final class PriceBand {

	public final double lowerPrice;
	public final double upperPrice;
	public final DepthBook2 book;

	public PriceBand(String symbol, double lowerPrice, double upperPrice, DepthBook2 book) {
		this.lowerPrice = lowerPrice;
		this.upperPrice = upperPrice;
		this.book = book;
	}
}

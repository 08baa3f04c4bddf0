/*
 * Immutable total size at one price, as built by OrderBook2.getLevels.
 */
package velox.bookmap;

public class PriceLevel {

	final long price;
	final long size;

	PriceLevel(long price, long size) {
		this.price = price;
		this.size = size;
	}
}

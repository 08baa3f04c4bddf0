/*
 * Immutable trade record holding an alias, a double price, an int size and an aggressor flag, with
 * toString listing all four.
 */
package velox.bookmap;

public class TradeEventAliasedAnyAggressor {
	public final String alias;
	public final double price;
	public final int size;
	/**
	 * Boxed, so besides true and false the flag can also be null.
	 */
	public final Boolean isBidAggressor;

	public TradeEventAliasedAnyAggressor(String alias, double price, int size, Boolean isBidAggressor) {
		this.alias = alias;
		this.price = price;
		this.size = size;
		this.isBidAggressor = isBidAggressor;
	}

	@Override
	public String toString() {
		return "TradeEventAliasedAnyAggressor [alias=" + alias + ", price=" + price + ", size=" + size
				+ ", isBidAggressor=" + isBidAggressor + "]";
	}
}

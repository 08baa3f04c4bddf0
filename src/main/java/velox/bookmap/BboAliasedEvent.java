/*
 * Immutable value for one quote side entry of a row: the alias, the side flag, and integer price
 * and size, as built by BboFileReader.parseRow.
 */
package velox.bookmap;

public class BboAliasedEvent {
	public final String alias;
	/**
	 * True when the row's side column is "B" and false for "A".
	 */
	public final boolean isBid;
	public final int entryPrice;
	public final int entrySize;

	public BboAliasedEvent(String alias, boolean isBid, int entryPrice, int entrySize) {
		this.alias = alias;
		this.isBid = isBid;
		this.entryPrice = entryPrice;
		this.entrySize = entrySize;
	}

	@Override
	public String toString() {
		return "BboAliasedEvent [alias=" + alias + ", isBid=" + isBid + ", entryPrice=" + entryPrice + ", entrySize="
				+ entrySize + "]";
	}
}

/*
 * Adds a bid-side flag plus integer price and size to the alias and description inherited from
 * AliasedEvent.
 */
package velox.bookmap;

public class BidPriceSizeAliasedEvent extends AliasedEvent {

	public final boolean isBid;
	public final int price;
	public final int size;

	public BidPriceSizeAliasedEvent(String alias, String description, boolean isBid, int price, int size) {
		super(alias, description);
		this.isBid = isBid;
		this.price = price;
		this.size = size;
	}

}

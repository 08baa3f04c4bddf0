/*
 * Adds final integer price and size to the alias and description of AliasedEvent.
 */
package velox.bookmap;

public class PriceSizeAliasedEvent extends AliasedEvent {
	
	public final int price;
	public final int size;

	public PriceSizeAliasedEvent(String alias, String description, int price, int size) {
		super(alias, description);
		this.price = price;
		this.size = size;
	}

}

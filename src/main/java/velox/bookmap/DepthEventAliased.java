/*
 * Holds one depth update for an alias in final fields: a bid-side flag, an integer price and a
 * size, each printed by toString.
 */
package velox.bookmap;

public class DepthEventAliased {
	
	public final String alias;
	public final boolean isBid;
	public final int price;
	public final int size;

	public DepthEventAliased(String alias, boolean isBid, int price, int size) {
		this.alias = alias;
		this.isBid = isBid;
		this.price = price;
		this.size = size;
	}

	@Override
	public String toString() {
		return "DepthEventAliased [alias=" + alias + ", isBid=" + isBid + ", price=" + price + ", size=" + size + "]";
	}
	

}

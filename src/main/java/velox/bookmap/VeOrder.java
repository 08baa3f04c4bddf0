/*
 * Records one order's fixed id, owner, client and side, with a price and size that stay mutable.
 * The copy constructor duplicates every field, and toString leaves out clientId and ownerId.
 */
package velox.bookmap;

public final class VeOrder {

	final long id;
	final long ownerId;
	final long clientId;
	final boolean isBid;
	long price;
	long size;

	public VeOrder(final long id, final long price, final long size, final boolean isBid, final long clientId,
			final long ownerId) {
		this.id = id;
		this.isBid = isBid;
		this.clientId = clientId;
		this.ownerId = ownerId;

		this.price = price;
		this.size = size;
	}

	public VeOrder(VeOrder o) {
		this(o.id, o.price, o.size, o.isBid, o.clientId, o.ownerId);
	}
	
	@Override
	public final String toString() {
		return "VeOrder [id=" + id + ", isBid=" + isBid + ", price=" + price + ", size=" + size + "]";
	}
}

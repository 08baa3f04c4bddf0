/*
 * Holds one order. Its id, side, client and client order id are fixed when it is created, while
 * price and size can still be changed through package-private setters.
 */
package velox.bookmap;

public class Order2 {

	private final long id;
	private final long clientOrderId;
	private final long clientId;
	private final boolean isBid;
	private long price;
	private long size;

	public Order2(long id, long price, long size, boolean isBid, long clientId, long clientOrderId) {

		this.id = id;
		this.isBid = isBid;
		this.clientId = clientId;
		this.clientOrderId = clientOrderId;

		setPrice(price);
		setSize(size);
	}

	/**
	 * Copies every field, so the copy's price and size can be changed without affecting the source
	 * order.
	 */
	public Order2(Order2 order) {
		this(order.id, order.price, order.size, order.isBid, order.clientId, order.clientOrderId);
	}

	long getPrice() {
		return price;
	}

	void setPrice(long price) {
		this.price = price;
	}

	long getSize() {
		return size;
	}

	void setSize(long size) {
		this.size = size;
	}

	long getId() {
		return id;
	}

	boolean isBid() {
		return isBid;
	}

	long getClientId() {
		return clientId;
	}

	@Override
	public String toString() {
		return "VeOrder [id=" + id + ", isBid=" + isBid + ", price=" + price + ", size=" + size + "]";
	}

	public long getClientOrderId() {
		return clientOrderId;
	}
}

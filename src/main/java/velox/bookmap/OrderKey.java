/*
 * Carries the identifiers of one order request and treats zero as unset: each getter throws a
 * RuntimeException while its field is still zero.
 */
package velox.bookmap;

import com.google.gson.Gson;

public final class OrderKey {
	ResultCode connection;
	private long clientId;
	long orderId;
	private long clientOrderId;

	public OrderKey(long clientOrderId, long clientId) {
		this.clientOrderId = clientOrderId;
		this.clientId = clientId;
	}

	/**
	 * Leaves clientOrderId at zero, so calling getClientOrderId on such a key throws.
	 */
	public OrderKey(long clientId) {
		this(0, clientId);
	}

	public long getClientId() {
		if (clientId == 0)
			throw new RuntimeException("clientId == 0");
		return clientId;
	}

	public long getOrderId() {
		if (orderId == 0)
			throw new RuntimeException("orderId == 0");
		return orderId;
	}

	public long getClientOrderId() {
		if (clientOrderId == 0)
			throw new RuntimeException("clientOrderId == 0");
		return clientOrderId;
	}
	
	@Override
	public final String toString() {
		return new Gson().toJson(this);
	}
}

/*
 * Carries the identifiers of one order request (client, order id and client order id) along with a
 * result context. Each id getter treats 0 as unset and throws, so every id must be set before it
 * is read.
 */
package velox.bookmap;

import com.google.gson.Gson;

public class OrderRequest {

	private OrderResult context;
	private long clientId;
	private long orderId;
	private long clientOrderId;

	public OrderRequest(long clientOrderId, long clientId) {

		setClientOrderId(clientOrderId);
		setClientId(clientId);
	}

	/**
	 * Leaves the client order id at 0, so getClientOrderId throws until that id is set.
	 */
	public OrderRequest(long clientId) {
		this(0, clientId);
	}

	public void setContext(OrderResult context) {
		this.context = context;
	}

	public OrderResult getContext() {
		return context;
	}

	public long getClientId() {
		if (clientId == 0) {
			throw new RuntimeException("clientId == 0");
		}
		return clientId;
	}

	public void setClientId(long clientId) {
		this.clientId = clientId;
	}

	public long getOrderId() {
		if (orderId == 0) {
			throw new RuntimeException("orderId == 0");
		}
		return orderId;
	}

	public void setOrderId(long orderId) {
		this.orderId = orderId;
	}

	public long getClientOrderId() {
		if (clientOrderId == 0) {
			throw new RuntimeException("clientOrderId == 0");
		}
		return clientOrderId;
	}

	public void setClientOrderId(long clientOrderId) {
		this.clientOrderId = clientOrderId;
	}

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}

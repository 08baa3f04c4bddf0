/*
 * Rewrites the first update of a submitted order so that a rejection always follows a
 * pending-submit update. sendOrder records client ids of single orders and of OSO or OCO legs. The
 * first update seen for a recorded id removes it, and if that update is a rejection, a
 * PENDING_SUBMIT copy is sent before the original.
 */
package velox.bookmap;

import java.util.HashSet;
import java.util.List;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.data.OcoOrderSendParameters;
import velox.api.layer1.data.OrderInfoBuilder;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.OsoOrderSendParameters;
import velox.api.layer1.data.SimpleOrderSendParameters;
import velox.api.layer1.data.SingleOrderSendParameters;
import velox.api.layer1.layers.Layer1ApiRelay;

public final class SubmittedOrderRelay extends Layer1ApiRelay {

	public SubmittedOrderRelay(Layer1ApiProvider listener) {
		super(listener);
	}

	/**
	 * Ids of orders sent but not yet updated. It is guarded by its own monitor because sendOrder
	 * and onOrderUpdated can run on different threads.
	 */
	private final HashSet<String> submittedClientIds = new HashSet<>();

	@Override
	public final void sendOrder(OrderSendParameters orderSendParameters) {
		// Tracks client ids of single orders and of OSO/OCO child orders
		synchronized (submittedClientIds) {
			if (orderSendParameters instanceof SingleOrderSendParameters) {
				String clientId = ((SingleOrderSendParameters) orderSendParameters).clientId;
				// Null client ids are never recorded, so their updates pass through unchanged.
				if (clientId != null) {
					submittedClientIds.add(clientId);
				}
			}
			if (orderSendParameters instanceof OsoOrderSendParameters || orderSendParameters instanceof OcoOrderSendParameters) {
				List<SimpleOrderSendParameters> orders;
				if (orderSendParameters instanceof OsoOrderSendParameters) {
					orders = ((OsoOrderSendParameters) orderSendParameters).orders;
				} else {
					orders = ((OcoOrderSendParameters) orderSendParameters).orders;
				}
				for (SimpleOrderSendParameters order : orders) {
					String childClientId = order.clientId;
					if (childClientId != null) {
						submittedClientIds.add(childClientId);
					}
				}
			}
		}
		super.sendOrder(orderSendParameters);
	}

	@Override
	public final void onOrderUpdated(OrderInfoUpdate orderInfo) {
		String clientId = orderInfo.clientId;
		synchronized (submittedClientIds) {
			// A rejection arriving as the first update of a submitted order is preceded by a pending-submit update
			if (orderInfo.status == OrderStatus.REJECTED && submittedClientIds.contains(clientId)) {
				OrderInfoBuilder builder = orderInfo.toBuilder();
				builder.setStatus(OrderStatus.PENDING_SUBMIT);
				super.onOrderUpdated(builder.build());
			}
			// Any update, not just a rejection, clears the id. A rejection after some other first
			// update is therefore forwarded as is.
			submittedClientIds.remove(clientId);
		}
		// The original update is always forwarded, after the synthetic one when one was built.
		super.onOrderUpdated(orderInfo);
	}

}

/*
 * Emulates OSO and OCO orders by sending their first two legs as simple orders and tying the legs
 * together from later order updates and executions. All four overridden entry points hand their
 * work to one single-thread executor, so the store is read and changed in submission order. OSO
 * keeps the second leg, keyed first by the first leg's client id and then by its order id, and
 * sends it on the first execution. OCO pairs the legs in pending entries until both have order
 * ids, then in tracked entries by order id. From there it keeps the remaining sizes equal through
 * resizes and cancels one leg when the other ends.
 */
package velox.bookmap;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.OcoOrderSendParameters;
import velox.api.layer1.data.OrderCancelParameters;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderResizeParameters;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.OsoOrderSendParameters;
import velox.api.layer1.data.SimpleOrderSendParameters;
import velox.api.layer1.layers.Layer1ApiRelay;
import velox.bookmap.OrderStore.PendingOrderInfo;
import velox.bookmap.OrderStore.TrackedOrderInfo;

/**
 * Relay component that handles OCO and OSO orders by sending their legs as simple orders and linking them through
 * order updates.<br>
 */
public final class OcoOsoOrderRelay extends Layer1ApiRelay {

	/**
	 * Shared by all tasks. Some of its maps are also locked directly around put and remove.
	 */
	private OrderStore ocoStore = new OrderStore();

	/**
	 * Calls made from inside a task, such as sendOrder for a leg or updateOrder for a cancel,
	 * queue new tasks rather than running inline. Those tasks run after the current one ends.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	private boolean ocoEnabled;

	private boolean osoEnabled;

	/**
	 * @param listener
	 *            next API layer provider
	 * @param ocoEnabled
	 *            whether to enable OCO order simulation
	 * @param osoEnabled
	 *            whether to enable OSO order simulation
	 */
	public OcoOsoOrderRelay(Layer1ApiProvider listener, boolean ocoEnabled, boolean osoEnabled) {
		super(listener);
		this.ocoEnabled = ocoEnabled;
		this.osoEnabled = osoEnabled;
	}

	/* (non-Javadoc)
	 * @see velox.api.layer1.layers.Layer1ApiRelay#sendOrder(velox.api.layer1.data
	 * .OrderSendParameters)
	 */
	@Override
	public final void sendOrder(OrderSendParameters orderSendParameters) {
		executor.execute(() -> {
			if (osoEnabled && orderSendParameters instanceof OsoOrderSendParameters) {
				OsoOrderSendParameters osoParams = (OsoOrderSendParameters) orderSendParameters;
				// Only orders 0 and 1 are used. A list with fewer than two entries throws inside
				// the task.
				SimpleOrderSendParameters firstOrder = osoParams.orders.get(0);
				SimpleOrderSendParameters secondOrder = osoParams.orders.get(1);

				synchronized (ocoStore.sentOrdersByAlias) {
					// The second leg waits under the first leg's client id. Only the first leg
					// goes out now.
					ocoStore.sentOrdersByAlias.put(firstOrder.clientId, secondOrder);
				}
				sendOrder(firstOrder);
			} else if (ocoEnabled && orderSendParameters instanceof OcoOrderSendParameters) {
				OcoOrderSendParameters ocoParams = (OcoOrderSendParameters) orderSendParameters;
				SimpleOrderSendParameters firstOrder = ocoParams.orders.get(0);
				SimpleOrderSendParameters secondOrder = ocoParams.orders.get(1);

				// Each leg is registered under its own client id with its size and the other leg's
				// client id, before either is sent, so updates for both legs find an entry.
				ocoStore.putPending(firstOrder.clientId, firstOrder.size, secondOrder.clientId);
				ocoStore.putPending(secondOrder.clientId, secondOrder.size, firstOrder.clientId);

				sendOrder(firstOrder);
				sendOrder(secondOrder);
			} else {
				super.sendOrder(orderSendParameters);
			}
		});
	}

	/* (non-Javadoc)
	 * @see velox.api.layer1.layers.Layer1ApiRelay#onOrderUpdated(velox.api.layer1
	 * .data.OrderInfoUpdate)
	 */
	@Override
	public final void onOrderUpdated(OrderInfoUpdate orderInfo) {
		executor.execute(() -> {
			switch (orderInfo.status) {
				// Transitional statuses pass straight through without touching any OSO or OCO
				// state.
				case PENDING_CANCEL:
				case PENDING_MODIFY:
				case PENDING_SUBMIT:
					super.onOrderUpdated(orderInfo);
					return;
			}

			if (osoEnabled) {
				SimpleOrderSendParameters orderSendParams = ocoStore.getSentOrder(orderInfo.clientId);
				if (orderSendParams != null) {
					synchronized (ocoStore.sentOrdersByAlias) {
						// On the first final update for the first OSO leg, the waiting leg moves
						// from client-id keying to order-id keying. If that leg was cancelled,
						// disconnected or rejected, the order-id entry is removed instead, so the
						// second leg is never sent.
						ocoStore.sentOrdersByAlias.remove(orderInfo.clientId);
					}
					if (orderInfo.status == OrderStatus.CANCELLED || orderInfo.status == OrderStatus.DISCONNECTED || orderInfo.status == OrderStatus.REJECTED) {
						ocoStore.removePendingOrder(orderInfo.orderId);
					} else {
						synchronized (ocoStore.pendingOrdersByAlias) {
							ocoStore.pendingOrdersByAlias.put(orderInfo.orderId, orderSendParams);
						}
					}
				}
			}

			if (ocoEnabled) {
				switch (orderInfo.status) {
					case CANCELLED:
					case FILLED:
						PendingOrderInfo pendingOrder = ocoStore.getPending(orderInfo.clientId);
						if (pendingOrder != null) {
							// Setting replaced marks this leg as finished, so it is not cancelled
							// again later.
							pendingOrder.replaced = true;
						}
						TrackedOrderInfo trackedOrderInfo = ocoStore.getTracked(orderInfo.orderId);
						if (trackedOrderInfo != null) {
							// Setting isBid on a tracked entry makes resizeOrder skip it and stops
							// the cancels below from being issued for it.
							trackedOrderInfo.isBid = true;
						}
						break;
					default:
						break;
				}

				PendingOrderInfo pendingOrder = ocoStore.getPending(orderInfo.clientId);
				if (pendingOrder != null) {

					// The leg now has an exchange order id, which cancels and tracked entries
					// need.
					pendingOrder.label = orderInfo.orderId;

					// the other leg finished before this order got its id, so this one is cancelled now
					if (pendingOrder.cancelled && !pendingOrder.replaced) {
						pendingOrder.replaced = true;
						updateOrder(new OrderCancelParameters(orderInfo.orderId));
						super.onOrderUpdated(orderInfo);
						return;
					}

					// The entry under pendingOrder.alias is the other leg's pending entry.
					PendingOrderInfo relatedPendingOrder = ocoStore.getPending(pendingOrder.alias);
					// If this leg is done and the other leg already has an id, the other leg is
					// cancelled once. Otherwise it is flagged cancelled, and the branch above
					// cancels it when its id arrives.
					if (orderInfo.unfilled == 0 || orderInfo.status == OrderStatus.REJECTED || orderInfo.status == OrderStatus.DISCONNECTED
							|| orderInfo.status == OrderStatus.CANCELLED) {
						ocoStore.removePending(orderInfo.clientId);
						if (relatedPendingOrder != null) {
							if (relatedPendingOrder.label != null) {
								if (!relatedPendingOrder.replaced) {
									relatedPendingOrder.replaced = true;
									updateOrder(new OrderCancelParameters(relatedPendingOrder.label));
								}
								ocoStore.removePending(pendingOrder.alias);
							} else {
								relatedPendingOrder.cancelled = true;
							}
						}
					}
					// Once both legs have ids, the pair is recorded as tracked entries keyed by
					// order id, each pointing at the other, and the pending entries are dropped.
					if (relatedPendingOrder != null && relatedPendingOrder.label != null) {
						// pendingOrder.label == orderInfo.orderId already
						ocoStore.putTracked(pendingOrder.label, pendingOrder.id, relatedPendingOrder.label, relatedPendingOrder.replaced);
						ocoStore.putTracked(relatedPendingOrder.label, relatedPendingOrder.id, pendingOrder.label, relatedPendingOrder.replaced);

						ocoStore.removePending(orderInfo.clientId);
						ocoStore.removePending(pendingOrder.alias);
					}
				}
				TrackedOrderInfo trackedOrder = ocoStore.getTracked(orderInfo.orderId);
				if (trackedOrder != null) {
					trackedOrder.quantity = orderInfo.unfilled;

					TrackedOrderInfo relatedTrackedOrder = ocoStore.getTracked(trackedOrder.alias);
					// Sizes are synced only while both legs still have unfilled size and this one
					// is not rejected or cancelled. Otherwise the pair is dissolved below.
					if (relatedTrackedOrder != null && relatedTrackedOrder.quantity != 0 && orderInfo.unfilled != 0
							&& orderInfo.status != OrderStatus.REJECTED && orderInfo.status != OrderStatus.CANCELLED) {
						// filled holds the size last requested for this leg, with -1 meaning no
						// request. Once the reported unfilled size matches the request, the
						// request is cleared.
						int filled = trackedOrder.filled;
						if (filled != -1) {
							if (filled == orderInfo.unfilled) {
								trackedOrder.filled = -1;
							} else if (filled != 0) {
								// If this leg cannot be retried at the requested size, the other
								// leg is resized to this leg's actual unfilled size instead.
								if (!trackedOrder.isRetryAllowed(filled)) {
									Log.warn("OCO order " + orderInfo.orderId + " was not updated to new size, too many attempts to set size: " + filled);
									filled = orderInfo.unfilled;
									relatedTrackedOrder.filled = filled;
									resizeOrder(trackedOrder.alias, relatedTrackedOrder, filled);
								}
								resizeOrder(orderInfo.orderId, trackedOrder, filled);
							}
						} else {
							filled = orderInfo.unfilled;
						}

						if (filled != 0) {
							// Example, starting with both filled fields at -1 and quantity 10: A
							// reports unfilled 7, so filled is 7. B's desired size is 10, so
							// B.filled becomes 7 and B is resized to 7. When B then reports 7, its
							// request clears and the desired size matches, so nothing more is
							// sent.
							int desiredQuantity = (relatedTrackedOrder.filled == -1 ? relatedTrackedOrder.quantity : relatedTrackedOrder.filled);

							if (desiredQuantity != filled && !relatedTrackedOrder.isBid) {
								if (!relatedTrackedOrder.isRetryAllowed(filled)) {
									Log.warn("OCO order " + trackedOrder.alias + " was not updated to new size, too many attempts to set size:" + filled);
									filled = relatedTrackedOrder.quantity;
									trackedOrder.filled = filled;
									resizeOrder(orderInfo.orderId, trackedOrder, filled);
								}
								relatedTrackedOrder.filled = filled;
								resizeOrder(trackedOrder.alias, relatedTrackedOrder, filled);
							}
						}
						super.onOrderUpdated(orderInfo);
						return;
					}
					synchronized (ocoStore.trackedOrders) {
						// The pair is dissolved, and each leg not already flagged through isBid is
						// flagged and cancelled once.
						ocoStore.trackedOrders.remove(orderInfo.orderId);
					}
					if (!trackedOrder.isBid) {
						trackedOrder.isBid = true;
						updateOrder(new OrderCancelParameters(orderInfo.orderId));
					}
					if (relatedTrackedOrder != null && !relatedTrackedOrder.isBid) {
						relatedTrackedOrder.isBid = true;
						updateOrder(new OrderCancelParameters(trackedOrder.alias));
					}
				}
			}
			super.onOrderUpdated(orderInfo);
		});
	}

	/* (non-Javadoc)
	 * @see
	 * velox.api.layer1.layers.Layer1ApiRelay#updateOrder(velox.api.layer1.data
	 * .OrderUpdateParameters)
	 */
	@Override
	public final void updateOrder(OrderUpdateParameters orderUpdateParameters) {
		// Queuing outside calls keeps them ordered with the bookkeeping tasks on the same thread.
		executor.execute(() -> super.updateOrder(orderUpdateParameters));
	}

	/**
	 * Sends a resize unless the entry has isBid set or isRetryAllowed refuses the size. attempts
	 * counts consecutive requests for the same size and resets to 0 when the size changes.
	 */
	private void resizeOrder(String label, TrackedOrderInfo trackedOrderInfo, int desiredSize) {
		if (!trackedOrderInfo.isBid && trackedOrderInfo.isRetryAllowed(desiredSize)) {
			// count repeated requests for the same size
			if (trackedOrderInfo.lastAttempt == desiredSize) {
				trackedOrderInfo.attempts++;
			} else {
				trackedOrderInfo.attempts = 0;
				trackedOrderInfo.lastAttempt = desiredSize;
			}
			updateOrder(new OrderResizeParameters(label, desiredSize));
		} else {
			Log.warn("OCO order " + label + " was not updated to new size, too many attempts to set size:" + desiredSize);
		}
	}

	/* (non-Javadoc)
	 * @see velox.api.layer1.layers.Layer1ApiRelay#onOrderExecuted(velox.api.layer1
	 * .data.ExecutionInfo)
	 */
	@Override
	public final void onOrderExecuted(ExecutionInfo executionInfo) {
		// on the same thread as the order updates, so that an execution never overtakes the update before it
		executor.execute(() -> {
			if (osoEnabled) {
				// Any execution of the first OSO leg, even a partial one, sends the second leg.
				// The entry is removed first, so the second leg goes out once.
				SimpleOrderSendParameters pendingOrder = ocoStore.getPendingOrder(executionInfo.orderId);
				if (pendingOrder != null) {
					ocoStore.removePendingOrder(executionInfo.orderId);
					sendOrder(pendingOrder);
				}
			}
			super.onOrderExecuted(executionInfo);
		});
	}
}

/*
 * Routes order events to one SequencedOrderProcessor per ClientDirectory entry, keyed by its id. A
 * request with any zero argument or an unknown instance id is not processed. It is marked
 * INVALID_REQUEST and passed straight to the hub, which the processors also report results to.
 * Registration, book snapshots and position dispatch are forwarded to the processors or the hub.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class OrderRouter implements OrderEventHandler {
	private Map<Long, SequencedOrderProcessor> instancesById = new HashMap<>();
	private ExecutorRouter hub = new ExecutorRouter();
	private ClientDirectory config = new ClientDirectory();

	public OrderRouter() {
		for (ClientDirectory.ClientEntry instrument: getInstruments()) {
			instancesById.put(instrument.id, new SequencedOrderProcessor(instrument.id, hub));
		}
	}

	public Set<ClientDirectory.ClientEntry> getInstruments() {
		return config.getClients();
	}

	/**
	 * Each processor queues the registration on its own executor, so CONNECTED is returned before
	 * the registrations run.
	 */
	public OrderResult connectAll(long instanceId, OrderEventHandler eventHandler, UpdateListener updateListener) {
		for (SequencedOrderProcessor instance: instancesById.values()) {
			instance.connectTo(instanceId, eventHandler, updateListener);
		}
		return OrderResult.CONNECTED;
	}

	public void requestBook(long instanceId) {
		hub.unregister(instanceId);
	}

	@Override
	public void onAdded(long instanceId, boolean isBid, long price, long size, OrderRequest wo) {
		// Example: a price of 0 skips the processor and returns the request to the hub as
		// INVALID_REQUEST.
		if (allNonZero(instanceId, price, size)) {
			AbstractOrderProcessor instance = instancesById.get(instanceId);
			if (instance != null) {
				instance.onAdded(instanceId, isBid, price, size, wo);
				return;
			}
		}
		wo.setContext(OrderResult.INVALID_REQUEST);
		hub.onAdded(instanceId, isBid, price, size, wo);
	}

	@Override
	public void onChanged(long instanceId, long orderId, long price, long size, OrderRequest wo) {
		if (allNonZero(instanceId, orderId, price, size)) {
			AbstractOrderProcessor instance = instancesById.get(instanceId);
			if (instance != null) {
				instance.onChanged(instanceId, orderId, price, size, wo);
				return;
			}
		}
		wo.setContext(OrderResult.INVALID_REQUEST);
		hub.onChanged(instanceId, orderId, price, size, wo);
	}

	@Override
	public void onRemoved(long instanceId, long orderId, OrderRequest wo) {
		if (allNonZero(instanceId, orderId)) {
			AbstractOrderProcessor instance = instancesById.get(instanceId);
			if (instance != null) {
				instance.onRemoved(instanceId, orderId, wo);
				return;
			}
		}
		wo.setContext(OrderResult.INVALID_REQUEST);
		hub.onRemoved(instanceId, orderId, wo);
	}

	private boolean allNonZero(long... ids) {
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == 0) return false;
			
		}
		return true;
	}

	public void resetInstance(long instanceId, long sourceId) {
		// sourceId selects the processor whose book is copied, and instanceId receives the copy.
		// An unknown sourceId gives null here and a NullPointerException.
		SequencedOrderProcessor instance = instancesById.get(sourceId);
		instance.resetBook(instanceId);
	}

	public void applyPosition(long instanceId, long size) {
		hub.dispatchCancel(instanceId, size);
	}
}

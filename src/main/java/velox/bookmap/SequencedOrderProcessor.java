/*
 * Engine-side processor: gives each new order a fresh id from a counter and forwards each
 * placement, amendment and cancellation result to the shared hub. Registration and book snapshots
 * also run on its executor, in order with the events.
 */
package velox.bookmap;

import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class SequencedOrderProcessor extends AbstractOrderProcessor {
	private final ExecutorRouter hub;
	/**
	 * incrementAndGet makes 1 the first id, so 0, which the router rejects, is never issued.
	 */
	private final AtomicLong idCounter = new AtomicLong();

	public SequencedOrderProcessor(long instanceId, ExecutorRouter hub) {
		super(instanceId);
		this.hub = hub;
	}

	@Override
	protected long resolveId(OrderRequest req) {
		return nextId();
	}

	private long nextId() {
		return idCounter.incrementAndGet();
	}

	@Override
	protected void onOrderPlaced(long instanceId, boolean isBid, long price, long size, OrderRequest req,
			TradeTracker trades, Set<Long> changedPrices) {
		hub.onAdded(instanceId, isBid, price, size, req);
	}

	@Override
	protected void onOrderAmended(long instanceId, long orderId, long price, long size, OrderRequest req,
			long oldPrice, TradeTracker trades) {
		hub.onChanged(instanceId, orderId, price, size, req);
	}

	@Override
	protected void onOrderCancelled(long instanceId, long orderId, Order2 order, OrderRequest req) {
		hub.onRemoved(instanceId, orderId, req);
	}

	public void connectTo(long instanceId, OrderEventHandler handler, UpdateListener updateListener) {
		executor.execute(() -> hub.register(instanceId, handler, updateListener));
	}

	public void resetBook(long instanceId) {
		executor.execute(() -> {
			// The copy is made on the executor thread, so it captures the book's state between
			// events.
			hub.dispatchUpdate(instanceId, new OrderBook2(book));
		});
	}
}

/*
 * Moves order and book events onto one single-thread executor and forwards order events only for
 * ids announced through onBookUpdate. Every field, including those set in the constructor, is
 * written and read only on that thread, and tasks run in submission order.
 */
package velox.bookmap;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SerialOrderListener implements OrderEventHandler {

	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private OrderEventHandler listener;
	private UpdateListener bookListener;
	private long clientId;
	private Set<Long> activeOrderIds;

	public SerialOrderListener(OrderEventHandler listener, UpdateListener bookListener, long clientId) {
		executor.execute(() -> {
			this.listener = listener;
			this.bookListener = bookListener;
			this.clientId = clientId;
			this.activeOrderIds = new HashSet<>();
		});
	}

	@Override
	public void onAdded(long instrumentId, boolean isBid, long price, long size, OrderRequest reason) {
		executor.execute(() -> {
			// Events for an id not yet seen through onBookUpdate, or removed through
			// removeActiveOrder, are discarded.
			if (isActive(instrumentId)) {
				listener.onAdded(instrumentId, isBid, price, size, adjustOrder(reason));
			}
		});
	}

	@Override
	public void onChanged(long instrumentId, long orderId, long fromPrice, long toPrice, OrderRequest reason) {
		executor.execute(() -> {
			if (isActive(instrumentId)) {
				listener.onChanged(instrumentId, orderId, fromPrice, toPrice, adjustOrder(reason));
			}
		});
	}

	@Override
	public void onRemoved(long instrumentId, long orderId, OrderRequest reason) {

		executor.execute(() -> {
			if (isActive(instrumentId)) {
				listener.onRemoved(instrumentId, orderId, adjustOrder(reason));
			}
		});
	}

	/**
	 * Marks the book's id active before passing the book on, so order events queued after this
	 * call are forwarded.
	 */
	public void onBookUpdate(OrderBook2 book) {
		executor.execute(() -> {
			activeOrderIds.add(book.getId());
			bookListener.onUpdate(book);
		});
	}

	public void removeActiveOrder(long id) {
		executor.execute(() -> {
			activeOrderIds.remove(id);
		});
	}

	/**
	 * Both branches return the request unchanged, whether or not it came from this listener's
	 * client.
	 */
	private OrderRequest adjustOrder(OrderRequest reason) {

		return reason.getClientId() == clientId ? rewriteOrder(reason) : passThrough(reason);
	}

	private boolean isActive(long instrumentId) {
		return activeOrderIds.contains(instrumentId);
	}

	private OrderRequest passThrough(OrderRequest reason) {

		return reason;
	}

	private OrderRequest rewriteOrder(OrderRequest reason) {
		return reason;
	}

}

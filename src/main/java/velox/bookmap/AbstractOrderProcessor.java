/*
 * Runs one order book per instance on a single-threaded executor. Each add, change or remove event
 * is queued there, matched or applied against the book on that thread, and then reported to a
 * subclass hook: onOrderPlaced, onOrderAmended or onOrderCancelled. The book and instanceId are
 * set by a task the constructor queues, so that task runs before any event queued later.
 * Subclasses choose how a new order gets its id through resolveId.
 */
package velox.bookmap;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AbstractOrderProcessor implements OrderEventHandler {
	/**
	 * A single thread runs tasks in submission order, so the book needs no locking; subclasses
	 * queue their own work on this executor too.
	 */
	ExecutorService executor = Executors.newSingleThreadExecutor();
	OrderBook2 book;
	long instanceId;

	public AbstractOrderProcessor(long instanceId) {
		executor.execute(() -> {
			book = new OrderBook2(instanceId);
			this.instanceId = instanceId;
		});
	}

	@Override
	public void onAdded(long instanceId, boolean isBid, long price, long size, OrderRequest req) {
		// resolveId runs inside the queued task, on the executor thread, not on the caller's
		// thread.
		executor.execute(() -> matchOrder(resolveId(req), isBid, price, size, req));
	}

	protected abstract long resolveId(OrderRequest req);

	private void matchOrder(long orderId, boolean isBid, long price, long size, OrderRequest req) {
		// The new order starts with the full requested size; matching shrinks its size in place.
		Order2 o = new Order2(orderId, price, size, isBid, req.getClientId(), req.getClientOrderId());
		TradeTracker trades = matchAgainstBook(o, new TradeTracker(o));
		Set<Long> changedPrices = new HashSet<>();
		// Only a remainder left after matching rests in the book. A fully filled order is not
		// added, and its price counts as changed only through its trades.
		if (o.getSize() != 0) {
			book.addOrder(o);
			changedPrices.add(price);
		}
		if (trades != null) {
			changedPrices.addAll(trades.getTradedPrices());
		}
		// The hook reads the assigned id and the SUCCESS context back from the request.
		req.setOrderId(orderId);
		req.setContext(OrderResult.SUCCESS);
		onOrderPlaced(getInstanceId(), isBid, price, size, req, trades, changedPrices);
	}

	/**
	 * Matches recursively against the best opposite order, trading at that resting order's price.
	 * A bid crosses when its price is at or above the best ask; an ask crosses when its price is
	 * at or below the best bid. Recursion stops when there is no match, no opposite order, or the
	 * incoming order is filled.
	 */
	private TradeTracker matchAgainstBook(Order2 internalOrder, TradeTracker trades) {
		boolean oppositeBid = !internalOrder.isBid();
		Order2 oppositeOrder = book.bestOrder(oppositeBid);
		if (oppositeOrder == null) {
			return trades;
		}
		boolean match = false;
		if (internalOrder.isBid()) {
			match = internalOrder.getPrice() >= oppositeOrder.getPrice();
		} else {
			match = internalOrder.getPrice() <= oppositeOrder.getPrice();
		}
		if (match) {
			// unfilledOpposite ends as the incoming order's remainder and unfilledOurs as the
			// resting order's remainder. Example: incoming 10 against resting 4 gives 6 and 0 and
			// fills 4, the resting order is removed, and matching recurses with 6. Incoming 3
			// against resting 5 gives 0 and 2 and fills 3.
			long unfilledOpposite = internalOrder.getSize() - oppositeOrder.getSize();
			long unfilledOurs = unfilledOpposite * -1;
			if (unfilledOpposite < 0) unfilledOpposite = 0;
			if (unfilledOurs < 0) unfilledOurs = 0;
			long filledTotal = internalOrder.getSize() - unfilledOpposite;
			trades.addTrade(oppositeOrder.getPrice(), filledTotal);
			if (unfilledOurs == 0) {
				book.removeBestOrder(oppositeBid);
				trades.addFilledId(oppositeOrder.getId());
			} else {
				// The size is set before addChangedOrder copies the order, so the tracker records
				// the post-trade remainder.
				oppositeOrder.setSize(unfilledOurs);
				trades.addChangedOrder(oppositeOrder);
				book.replaceBestOrder(oppositeBid, oppositeOrder);
			}
			internalOrder.setSize(unfilledOpposite);
			if (unfilledOpposite == 0) {
				trades.addFilledId(internalOrder.getId());
			} else {
				// keep matching the remainder against the next best order
				return matchAgainstBook(internalOrder, trades);
			}
		}
		return trades;
	}

	@Override
	public void onChanged(long instanceId, long orderId, long price, long size, OrderRequest req) {
		executor.execute(() -> applyAmend(orderId, price, size, req));

	}

	/**
	 * An amend takes the order out of the book, gives it the new price and size, then rematches it
	 * as a fresh aggressor, so an amend that crosses the spread trades at once. An unknown id is
	 * reported as INVALID_OID with an empty tracker and oldPrice 0.
	 */
	private void applyAmend(long orderId, long price, long size, OrderRequest req) {
		Order2 o = book.getOrder(orderId);
		if (o == null) {
			req.setContext(OrderResult.INVALID_OID);
			onOrderAmended(getInstanceId(), orderId, price, size, req, 0, new TradeTracker(null));
			return;
		}
		long oldPrice = o.getPrice();
		// The order is removed before repricing so it can be re-added at the new price level.
		book.removeOrder(orderId, req.getClientId());
		o.setPrice(price);
		o.setSize(size);
		TradeTracker trades = matchAgainstBook(o, new TradeTracker(o));
		Set<Long> changedPrices = new HashSet<>();
		if (o.getSize() != 0) {
			book.addOrder(o);
			changedPrices.add(price);
		}
		if (trades != null) {
			changedPrices.addAll(trades.getTradedPrices());
		}
		req.setContext(OrderResult.SUCCESS);
		onOrderAmended(instanceId, orderId, price, size, req, oldPrice, trades);
	}

	@Override
	public void onRemoved(long instanceId, long orderId, OrderRequest req) {
		executor.execute(() -> {
			removeOrder(orderId, req);
		});
	}

	private void removeOrder(long orderId, OrderRequest req) {
		// A null result means no order matched the id and client; it is passed on with
		// INVALID_OID.
		Order2 order = book.removeOrder(orderId, req.getClientId());
		req.setContext(order != null ? OrderResult.SUCCESS : OrderResult.INVALID_OID);
		onOrderCancelled(getInstanceId(), orderId, order, req);
	}

	public long getInstanceId() {
		return instanceId;
	}

	protected abstract void onOrderCancelled(long instanceId, long orderId, Order2 order, OrderRequest req);

	protected abstract void onOrderAmended(long instanceId, long orderId, long price, long size, OrderRequest req,
			long oldPrice, TradeTracker trades);

	protected abstract void onOrderPlaced(long instanceId, boolean isBid, long price, long size, OrderRequest req,
			TradeTracker trades, Set<Long> changedPrices);

}

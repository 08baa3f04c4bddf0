/*
 * Keeps a per-alias MBO book and an aggregated price-level book, and emits depth updates derived
 * from MBO send, replace and cancel events. Each MBO event is first forwarded unchanged. The relay
 * then reads the affected order, updates both books and sends the new level totals downstream as
 * onDepth.
 */
package velox.bookmap;

import java.util.HashMap;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.layers.Layer1ApiRelay;
import velox.api.layer1.layers.utils.OrderBook;
import velox.api.layer1.layers.utils.mbo.Order;
import velox.api.layer1.layers.utils.mbo.OrderBookMbo;

/**
 * Links depth and MBO parts of API: incoming depth events are dropped and depth is rebuilt from MBO events.<br>
 */
public final class MboOrderBookRelay extends Layer1ApiRelay {
	/**
	 * Aggregated size per side and price, keyed by instrument alias. Its totals are the values
	 * emitted as depth.
	 */
	private HashMap<String, OrderBook> orderBooks = new HashMap<>();

	/**
	 * Individual orders by id, keyed by alias. They are needed to learn the side, price and size
	 * of an order on replace or cancel.
	 */
	private HashMap<String, OrderBookMbo> mboBooks = new HashMap<>();

	/**
	 * @param listener
	 *            next API layer provider
	 */
	public MboOrderBookRelay(Layer1ApiProvider listener) {
		super(listener);
	}

	/* (non-Javadoc)
	 * @see velox.api.layer1.layers.Layer1ApiRelay#onInstrumentAdded(java.lang.String,
	 * velox.api.layer1.data.InstrumentInfo)
	 */
	@Override
	public final void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
		super.onInstrumentAdded(alias, instrumentInfo);
		// Books exist only after onInstrumentAdded. An MBO event for an alias that was never added
		// gets null from the maps and fails. A second add for the same alias discards the earlier
		// books.
		orderBooks.put(alias, new OrderBook());
		mboBooks.put(alias, new OrderBookMbo());
	}

	/* (non-Javadoc)
	 * @see velox.api.layer1.layers.Layer1ApiRelay#onDepth(java.lang.String, boolean, int,
	 * int)
	 */
	@Override
	public final void onDepth(String alias, boolean bid, int price, int size) {
	}

	/* (non-Javadoc)
	 * @see velox.api.layer1.layers.Layer1ApiRelay#onMboSend(java.lang.String,
	 * java.lang.String, boolean, int, int)
	 */
	@Override
	public final void onMboSend(String alias, String id, boolean bid, int price, int size) {
		super.onMboSend(alias, id, bid, price, size);
		OrderBookMbo mboBook = mboBooks.get(alias);
		OrderBook orderBook = orderBooks.get(alias);
		Order order = mboBook.getOrder(id);
		// A duplicate id throws after super.onMboSend has already forwarded the event, so the next
		// layer has seen it but the books are unchanged.
		if (order != null) {
			throw new IllegalStateException("Order already exists, id=" + id);
		}
		mboBook.send(id, bid, price, size);
		// The level total is read with default 0 and grown by the order size. For example, 5
		// resting at price 100 plus a new order of 3 stores 8 and emits onDepth size 8.
		long updatedSizeFor = orderBook.getSizeFor(bid, price, 0L);
		updatedSizeFor += size;
		orderBook.onUpdate(bid, price, updatedSizeFor);
		super.onDepth(alias, bid, price, (int) updatedSizeFor);
	}

	/* (non-Javadoc)
	 * @see velox.api.layer1.layers.Layer1ApiRelay#onMboReplace(java.lang.String,
	 * java.lang.String, int, int)
	 */
	@Override
	public final void onMboReplace(String alias, String id, int price, int size) {
		super.onMboReplace(alias, id, price, size);
		OrderBookMbo mboBook = mboBooks.get(alias);
		OrderBook orderBook = orderBooks.get(alias);
		// The old side, price and size must be read before replace overwrites the order. An
		// unknown id yields null and throws.
		Order oldOrder = mboBook.getOrder(id);
		boolean bid = oldOrder.isBid();
		int oldOrderPrice = oldOrder.getPrice();
		int oldOrderSize = oldOrder.getSize();
		mboBook.replace(id, price, size);
		// The old level shrinks and the new level grows. For example, moving a size-4 order from
		// 100 (total 10) to 101 (total 2) with size 6 gives 6 at 100 and 8 at 101.
		long removeFromLevel = orderBook.getSizeFor(bid, oldOrderPrice, 0L);
		removeFromLevel -= oldOrderSize;
		orderBook.onUpdate(bid, oldOrderPrice, removeFromLevel);
		long addToLevel = orderBook.getSizeFor(bid, price, 0L);
		addToLevel += size;
		orderBook.onUpdate(bid, price, addToLevel);
		// When the price is unchanged, both updates hit the same level, so only the final total is
		// emitted. For example, 10 with the order's 4 replaced by 6 becomes 6, then 12, and only
		// 12 is sent.
		if (oldOrderPrice != price) {
			super.onDepth(alias, bid, oldOrderPrice, (int) removeFromLevel);
		}
		super.onDepth(alias, bid, price, (int) addToLevel);
	}

	/* (non-Javadoc)
	 * @see velox.api.layer1.layers.Layer1ApiRelay#onMboCancel(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public final void onMboCancel(String alias, String id) {
		super.onMboCancel(alias, id);
		OrderBookMbo mboBook = mboBooks.get(alias);
		OrderBook orderBook = orderBooks.get(alias);
		// The order is read before cancel removes it, because its size must come off the level.
		Order order = mboBook.getOrder(id);
		boolean bid = order.isBid();
		int price = order.getPrice();
		int size = order.getSize();
		mboBook.cancel(id);
		long removeFromLevel = orderBook.getSizeFor(bid, price, 0L);
		removeFromLevel -= size;
		orderBook.onUpdate(bid, price, removeFromLevel);
		// A level emptied by this cancel is sent as size 0.
		super.onDepth(alias, bid, price, (int) removeFromLevel);
	}
}

/*
 * Turns a replayed CME feed into depth and trade callbacks for the provider's listeners. Security
 * definitions fill a table keyed by security id until publishInstruments asks for a symbol
 * selection and sets the ready flag. A derived instrument whose underlying has not arrived yet is
 * queued until that definition comes in. Before ready, the first book or trade event only releases
 * readyLatch. After that, each event advances the provider's clock, releases playbackLatch and is
 * converted to tick prices. attach must run first, because every later path reads the context it
 * stores.
 */
package velox.bookmap;

import biz.onixs.cme.md.handler.BookBase;
import biz.onixs.cme.md.handler.BookChangeType;
import biz.onixs.cme.md.handler.CmeMdHandler;
import biz.onixs.cme.md.handler.Side;
import biz.onixs.cme.md.handler.event.ErrorEventArgs;
import biz.onixs.cme.md.handler.event.MarketByOrderBookChangedEventArgs;
import biz.onixs.cme.md.handler.event.MarketByOrderBookChangedListener;
import biz.onixs.cme.md.handler.event.OrderBookEventArgs;
import biz.onixs.cme.md.handler.event.ReplayListener;
import biz.onixs.cme.md.handler.event.SecurityDefinitionEventArgs;
import biz.onixs.cme.md.handler.event.SecurityDefinitionListener;
import biz.onixs.cme.md.handler.event.SecurityStatusChangedEventArgs;
import biz.onixs.cme.md.handler.event.SecurityStatusChangedListener;
import biz.onixs.cme.md.handler.event.TradeEventArgs;
import biz.onixs.cme.md.handler.event.TradeListener;
import biz.onixs.cme.sbe.IGroup;
import biz.onixs.cme.sbe.IMessage;
import biz.onixs.util.ScaledDecimal;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import velox.api.layer1.common.Log;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.utils.OrderByOrderBook;

final class CmeMarketDataHandler implements MarketByOrderBookChangedListener, ReplayListener,
		SecurityDefinitionListener, SecurityStatusChangedListener, TradeListener {
	/**
	 * Deferred actions keyed by the underlying's security id, kept in the order they were queued;
	 * the list for an id is run and dropped when that id's definition arrives.
	 */
	private final TreeMap<Integer, LinkedList<Runnable>> pendingActions = new TreeMap<>();
	private final Map<Integer, CmeInstrument> instruments = new HashMap<>();
	/**
	 * False until publishInstruments runs; while false, definitions are collected and market
	 * events are dropped, and afterwards the reverse holds.
	 */
	private boolean isReady;
	private HashSet<Integer> subscribedSecurityIds = new HashSet<>();
	/**
	 * Released by the first book or trade event seen before ready, or by a replay error, so a
	 * waiting caller can tell the definition phase is over.
	 */
	CountDownLatch readyLatch = new CountDownLatch(1);
	private NanotickDataProvider context;

	/**
	 * Only ids already in subscribedSecurityIds become handler filters, so a call before
	 * publishInstruments adds none.
	 */
	public void attach(CmeMdHandler cmeMdHandler, NanotickDataProvider context) {
		this.context = context;

		for (Integer securityId : this.subscribedSecurityIds) {
			cmeMdHandler.addSecurityIdFilter(securityId);
		}
	}

	public synchronized void onSecurityDefinition(SecurityDefinitionEventArgs securityDefinition) {
		if (this.isReady) {
			return;
		}

		IMessage gearMessage = securityDefinition.getDefinition().getDefinitionMessage();
		String exchange = gearMessage.getString(207);
		String type = gearMessage.getString(461);
		String securityGroup = securityDefinition.getDefinition().getSecurityGroup();
		String symbol = securityDefinition.getDefinition().getSymbol();
		int securityId = securityDefinition.getDefinition().getSecurityId();
		// Tick size in display units, the field 969 value times the display factor; for example 25
		// × 0.01 gives 0.25.
		double pips = securityDefinition.getDefinition().getDefinitionMessage().getDecimal(969).toBigDecimal()
				.doubleValue() * securityDefinition.getDefinition().getDisplayFactor().toBigDecimal()
				.doubleValue();
		String alias = NanotickDataProvider.joinSymbolKey(exchange, symbol);
		CmeInstrument instrument = new CmeInstrument();
		instrument.alias = alias;
		instrument.orderBook = new OrderByOrderBook();
		instrument.displayFactor = securityDefinition.getDefinition().getDisplayFactor().toBigDecimal().doubleValue();
		instrument.pips = pips;
		this.instruments.put(Integer.valueOf(securityId), instrument);

		// An instrument with this group takes its multiplier from the underlying named in the
		// group's first entry, not from its own unit of measure.
		if (gearMessage.contains(555)) {
			IGroup underlyingGroup = gearMessage.getGroup(555);
			underlyingGroup.next();
			int underlyingSecurityId = underlyingGroup.getInt(602);
			Runnable action = () -> {
				// Reads the underlying's instrumentInfo, so it relies on that entry already
				// carrying its key when the action runs.
				double multiplier = this.instruments.get(underlyingSecurityId).instrumentInfo.multiplier;
				instrument.instrumentInfo = new InstrumentKey(symbol, exchange, type, pips, multiplier, symbol,
						securityGroup);
			};

			// Run now if the underlying is already known, otherwise wait for its definition
			if (this.instruments.containsKey(underlyingSecurityId)) {
				action.run();
			} else {
				LinkedList<Runnable> actions = this.pendingActions.get(underlyingSecurityId);
				if (actions == null) {
					actions = new LinkedList<>();
					this.pendingActions.put(underlyingSecurityId, actions);
				}
				actions.add(action);
			}
		} else {
			// A missing unit-of-measure quantity is logged and treated as a multiplier of 1.0.
			double multiplier;
			ScaledDecimal unitOfMeasureQty = securityDefinition.getDefinition().getUnitOfMeasureQty();
			if (unitOfMeasureQty == null) {
				Log.warn(String.format("Instrument %s has unitOfMeasureQty=%s and unitOfMeasure=%s",
						alias, unitOfMeasureQty, securityDefinition.getDefinition().getUnitOfMeasure()));
				multiplier = 1.0;
			} else {
				multiplier = unitOfMeasureQty.toBigDecimal()
						.doubleValue();
			}
			instrument.instrumentInfo = new InstrumentKey(symbol, exchange, type, pips, multiplier, symbol, securityGroup);
		}

		// Runs after this instrument's key is set, so queued dependents can read its multiplier;
		// the list is then removed so nothing runs twice.
		if (this.pendingActions.containsKey(Integer.valueOf(securityId))) {
			LinkedList<Runnable> actions = this.pendingActions.get(Integer.valueOf(securityId));
			for (Runnable r : actions) {
				r.run();
			}
			this.pendingActions.remove(Integer.valueOf(securityId));
		}
	}

	public void onSecurityDefinitionRemoved(SecurityDefinitionEventArgs securityDefinition) {
		Log.error("onSecurityDefinitionRemoved <NOT IMPLEMENTED> " + securityDefinition.toString());
	}

	public synchronized void onMarketByOrderBookChanged(MarketByOrderBookChangedEventArgs args) {
		if(!isReady)
		{
			readyLatch.countDown();
			return;
		}
		// The clock advances before the subscription check, so events for unselected securities
		// still move time forward and release playback.
		updateTimestamp(args.getSendingTime());
		BookBase book = args.getBook();
		int securityId = book.getSecurityId();
		if (!subscribedSecurityIds.contains(securityId))
			return;

		Side side = args.getSide();
		if (side == Side.UNSPECIFIED)
		{
			throw new UnsupportedOperationException("Unspecified side of an order");
		}
		CmeInstrument instrument = instruments.get(securityId);
		final String alias = instrument.alias;
		BookChangeType bookChangeType = args.getBookChangeType();
		boolean isBid = side == Side.BUY;
		double displayFactor = instrument.displayFactor;
		// Converts the price to whole ticks: 4500.25 with display factor 1 and pips 0.25 gives
		// 18001.
		int price = (int) Math.round(displayFactor * args.getPrice().toBigDecimal().doubleValue() / instrument.pips);
		int size = (int) args.getQuantity();
		OrderByOrderBook orderBook = instrument.orderBook;
		long orderId = args.getOrderId();
		OrderByOrderBook.OrderUpdateResult updateResult;
		switch (bookChangeType) {
		case UNKNOWN_BOOK_CHANGE:
			throw new UnsupportedOperationException("UNKNOWN_BOOK_CHANGE not supported yet");
		case ADD:
			// The value returned by the book replaces the order's own quantity and is what
			// listeners get for this price level.
			size = (int) orderBook.addOrder(orderId, isBid, price, size);
			fireDepth(alias, isBid, price, size);
			break;
		case CHANGE:
			// The level at the new price gets its updated size, and when the order moved, the old
			// level at fromPrice is re-sent with its reduced size.
			updateResult = orderBook.updateOrder(orderId, price, size);
			fireDepth(alias, isBid, price, (int) updateResult.toSize);
			if (price != updateResult.fromPrice)
				fireDepth(alias, isBid, updateResult.fromPrice, (int) updateResult.fromSize);
			break;
		case REMOVE:
			// Uses the price carried by the event, not one looked up from the book.
			size = (int) orderBook.removeOrder(orderId);
			fireDepth(alias, isBid, price, size);
			break;
		case DELETE_THRU:
			throw new UnsupportedOperationException("DELETE_THRU not supported yet");
		case DELETE_FROM:
			throw new UnsupportedOperationException("DELETE_FROM not supported yet");
		case OVERLAY:
			throw new UnsupportedOperationException("OVERLAY not supported yet");
		}

	}

	/**
	 * Clears admin state with an empty message, offers every instrument with a known key for
	 * selection, subscribes the chosen ids and only then enables event processing.
	 */
	public synchronized void publishInstruments() {
		this.context.adminListeners.forEach(l -> l.onUserMessage(new EmptyPayload()));

		Map<String, InstrumentKey> symbolInfo = null;
		try {
			symbolInfo = this.instruments.entrySet().stream()
					.filter(x -> ((CmeMarketDataHandler.CmeInstrument) x.getValue()).instrumentInfo != null).map(x -> {
				AbstractMap.SimpleEntry<String, InstrumentKey> entry = new AbstractMap.SimpleEntry<>(
						((CmeMarketDataHandler.CmeInstrument) x.getValue()).alias,
						((CmeMarketDataHandler.CmeInstrument) x.getValue()).instrumentInfo);
				return entry;
			}).collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
		} catch (Exception e) {
			// Collectors.toMap throws on two instruments with the same alias; that failure is
			// logged here and passed on to the caller.
			Log.error("", e);
			throw e;
		}

		Collection<String> chosenAliases = this.context.requestSymbolSelection(symbolInfo);
		// Maps the chosen aliases back to security ids by scanning the full table.
		Collection<Integer> chosenSecurityIds = this.instruments.entrySet().stream()
				.filter(x -> chosenAliases.contains(((CmeMarketDataHandler.CmeInstrument) x.getValue()).alias))
				.map(Map.Entry::getKey).collect(Collectors.toList());
		this.subscribedSecurityIds.addAll(chosenSecurityIds);
		this.isReady = true;

		// With nothing chosen no event will ever be forwarded, so the end of the data is reported
		// at once.
		if (chosenSecurityIds.isEmpty()) {
			this.context.notifyFileEnd();
		}

		for (String symbol : chosenAliases) {
			InstrumentInfo instrumentInfo = symbolInfo.get(symbol);
			this.context.instrumentListeners
					.forEach(l -> l.onInstrumentAdded(symbol, instrumentInfo));
		}
	}

	/**
	 * Equal timestamps pass and earlier ones throw; each accepted event also counts down
	 * playbackLatch.
	 */
	private void updateTimestamp(long eventTime) {
		if (eventTime < this.context.currentTime) {
			throw new IllegalArgumentException("Timestamps in invalid order");
		}

		this.context.currentTime = eventTime;
		this.context.playbackLatch.countDown();
	}

	public synchronized void onSecurityStatusChanged(SecurityStatusChangedEventArgs securityStatusData) {
		Log.debug("onSecurityStatusChanged() : " + securityStatusData.toString());
	}

	public synchronized void onTrade(TradeEventArgs trade) {
		if(!isReady)
		{
			readyLatch.countDown();
			return;
		}
		updateTimestamp(trade.getSendingTime());
		int securityId = trade.getSecurityId();

		if (!this.subscribedSecurityIds.contains(securityId)) {
			return;
		}
		// Unlike a book change with no side, which throws, a trade with no aggressor is only
		// logged and skipped.
		if(trade.getAggressorSide() == Side.UNSPECIFIED)
		{
			Log.warn("Trade aggressor unknown, ignoring the trade");
			return;
		}

		boolean isBuy;
		if (trade.getAggressorSide() == Side.BUY) {
			isBuy = true;
		} else
			isBuy = false;
		CmeInstrument instrument = instruments.get(securityId);
		final String alias = instrument.alias;

		double displayFactor = instrument.displayFactor;
		// The same tick conversion as for book changes, so trade and depth prices share one scale.
		int price = (int) Math.round(trade.getPrice().toBigDecimal().doubleValue() * displayFactor / instrument.pips);

		// The first TradeInfo flag is always false here and the second is true for a buy
		// aggressor.
		fireTrade(alias, price, new TradeInfo(false, isBuy), trade.getSize());
	}

	/**
	 * Shares the handler's monitor, so listeners run on the calling thread while the lock is held.
	 */
	private synchronized void fireTrade(String alias, int price, TradeInfo tradeInfo, int size) {
		this.context.dataListeners.forEach(l -> l.onTrade(alias, price, size, tradeInfo));
	}

	private synchronized void fireDepth(String alias, boolean isBid, int price, int size) {
		this.context.dataListeners.forEach(
				l -> l.onDepth(alias, isBid, price, size));
	}

	/**
	 * Per-security state: instrumentInfo stays null until its multiplier is known, and orderBook
	 * holds the resting orders used to compute level sizes.
	 */
	static final class CmeInstrument {
		double displayFactor;
		double pips;
		String alias;
		InstrumentKey instrumentInfo;
		OrderByOrderBook orderBook;

		private CmeInstrument() {
		}

		@Override
		public String toString() {
			return "NanotickInstrument [displayFactor=" + this.displayFactor + ", pips=" + this.pips + ", alias="
					+ this.alias + ", instrumentInfo=" + this.instrumentInfo + ", orderBook=" + this.orderBook
					+ "]";
		}
	}

	public void onReplayError(ErrorEventArgs errorData) {
		// the replay ends here: release the session that waits for definitions or the first event
		readyLatch.countDown();
		this.context.playbackLatch.countDown();
		// Throwing on a new thread makes the error surface as that thread's uncaught exception
		// instead of propagating back into the handler's callback.
		new Thread(() -> { throw new RuntimeException(errorData.getException()); }).start();
	}

	/**
	 * Reports the end of the replay to the provider.
	 */
	public synchronized void onReplayFinished() {
		this.context.notifyFileEnd();
	}

	public void onMarketByOrderBookChangesReset(OrderBookEventArgs args) {
		throw new UnsupportedOperationException("Not supported yet");
	}
}

/*
 * Connects a Rithmic client to the Layer1 provider API. Layer1 commands such as login, subscribe,
 * send, modify and cancel are turned into calls on RithmicProvider. The provider's
 * IRithmicListener callbacks become instrument, depth, MBO, trade, order, execution, balance and
 * status events, fanned out to the inherited listener lists. Instruments are keyed by an
 * upper-case "SYMBOL.EXCHANGE" alias, and double prices become tick units by dividing by the
 * instrument's pips. Login builds the client on a background thread, and a semaphore makes the
 * login callbacks wait for it. Per-alias maps hold order routing, status snapshots and the
 * order-ID sets used to rebuild MBO books from Rithmic images.
 */
package velox.bookmap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.Layer1ApiMboDataListener;
import velox.api.layer1.Layer1ApiTradingListener;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.AccountInfo;
import velox.api.layer1.data.DisconnectionReason;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeaturesBuilder;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.LoginFailedReason;
import velox.api.layer1.data.MarketMode;
import velox.api.layer1.data.OcoOrderSendParameters;
import velox.api.layer1.data.OrderCancelParameters;
import velox.api.layer1.data.OrderDuration;
import velox.api.layer1.data.OrderInfoBuilder;
import velox.api.layer1.data.OrderMoveParameters;
import velox.api.layer1.data.OrderMoveToMarketParameters;
import velox.api.layer1.data.OrderResizeParameters;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.OsoOrderSendParameters;
import velox.api.layer1.data.SimpleOrderSendParameters;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.StatusInfoBuilder;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.data.SystemTextMessageType;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.messages.SelectAccountMessage;
import velox.rithmic.IRithmicListener;
import velox.rithmic.RithmicProvider;

public class RithmicAdapter extends AbstractLayer1Provider implements IRithmicListener {

	/**
	 * User message carrying one timestamp; onDepthData and onDepthDataByOrder post it to admin
	 * listeners in debug mode, with the feed's timestamp multiplied by 1000.
	 */
	public static class TimestampMessage {

		public final long timestamp;

		public TimestampMessage(long timestamp) {
			this.timestamp = timestamp;
		}

	}

	/**
	 * Watches the offset between feed timestamps and local System.nanoTime and reports sudden
	 * growth through the callback. Because nanoTime has an arbitrary origin, the raw offset means
	 * nothing on its own, so only its change against a slowly decaying baseline is judged.
	 */
	static class LatencyMonitor {
		/**
		 * A spike is reported only when the offset drops more than this below the baseline.
		 */
		private static long spikeThreshold = TimeUnit.MILLISECONDS.toNanos(500);
		/**
		 * Length of the warm-up window that starts with the first measurement.
		 */
		private static long resetDelay = TimeUnit.SECONDS.toNanos(10);
		/**
		 * Minimum spacing between two full checks.
		 */
		private static long holdoff = TimeUnit.MILLISECONDS.toNanos(500);
		/**
		 * Amount the baseline decays on every check that does not raise it.
		 */
		private static long step = TimeUnit.MILLISECONDS.toNanos(5);
		/**
		 * Unlike the other constants this one is in milliseconds, because it is compared with
		 * System.currentTimeMillis values.
		 */
		private static long outdatedThreshold = TimeUnit.MINUTES.toMillis(5);

		private final Consumer<Long> callback;

		/**
		 * Long.MAX_VALUE means no measurement has arrived yet, so the first one starts the
		 * warm-up.
		 */
		private long resumeAt = Long.MAX_VALUE;
		private long nextCheck = 0;

		/**
		 * The running maximum of the offset, lowered by step on each check so that it can follow a
		 * slow drift.
		 */
		private long baseline = Long.MAX_VALUE;
		private long lastTimestamp = 0;
		private boolean spiking = false;

		public LatencyMonitor(Consumer<Long> callback) {
			this.callback = callback;
		}

		/**
		 * The caller passes the exchange time in nanoseconds so it can be subtracted from
		 * nanoTime. Calls are rate-limited by nextCheck, and the monitor recalibrates instead of
		 * judging after a long gap. The callback gets the spike size in nanoseconds, or 0 once a
		 * spike has ended.
		 */
		synchronized void recordLatency(long exchangeTimestamp) {
			long time = System.nanoTime();
			long now = System.currentTimeMillis();

			// During warm-up even lastTimestamp is not updated. So the first real check after
			// warm-up sees lastTimestamp of 0 and always recalibrates.
			if (resumeAt >= time) {
				// measurements are ignored during the warm-up period started by the first one
				if (resumeAt == Long.MAX_VALUE) {
					resumeAt = time + resetDelay;
				}

				return;
			} else if (nextCheck >= time) {
				// checks are rate-limited, only remember when data was last seen
				lastTimestamp = now;
				return;
			}
			// Offsets are usually negative or arbitrary; a later arrival of the same feed time
			// makes this value smaller, which is why the spike is computed as baseline minus new
			// value.
			long newLatency = exchangeTimestamp - time;

			if (lastTimestamp < now - outdatedThreshold) {
				// no data for a long time, recalibrating instead
				baseline = newLatency;
				nextCheck = time + holdoff;
				lastTimestamp = now;

				return;
			}

			// Worked example: baseline B and a new offset of B minus 600 ms give a spike of 600
			// ms, which is over 500 ms. The alert fires and spiking is set. Next check the
			// baseline is B minus 5 ms; an offset of B minus 100 ms gives 95 ms, so the callback
			// gets 0 and spiking clears.
			long latencySpike = baseline - newLatency;
			if (latencySpike > spikeThreshold) {
				Log.warn("Rithmic data latency spike detected " + latencySpike / 1E06 + "ms");
				callback.accept(latencySpike);
				spiking = true;
			} else if (spiking) {
				callback.accept(0L);
				spiking = false;
			}
			Log.trace("Rithmic data latency spike " + latencySpike / 1E06 + "ms");

			// The baseline jumps up at once to any larger offset but falls only 5 ms per check, so
			// one slow stretch keeps the spike measured against the best recent offset.
			if (newLatency > baseline) {
				baseline = newLatency;
			} else {
				baseline -= step;
			}

			this.nextCheck = time + holdoff;
			this.lastTimestamp = now;
		}
	}

	/**
	 * One id shared by every latency notification this class emits.
	 */
	private static final long notificationId = UserMessageNotification.nextId();
	/**
	 * Latest status per alias from onStatus, republished with fresh working volumes from
	 * publishStatus.
	 */
	private final HashMap<String, StatusInfoBuilder> statusBuilders = new HashMap<>();
	/**
	 * Together with symbols, filled by onLineUpdate so updateOrder can map an order's alias back
	 * to the raw exchange and symbol.
	 */
	private final HashMap<String, String> exchanges = new HashMap<>();
	private final HashMap<String, String> symbols = new HashMap<>();
	/**
	 * Per alias, the order IDs seen in live (non-snapshot) updates while an image is being built.
	 * The entry exists only between onDepthDataByOrderImageStart and onDepthDataByOrderImageEnd,
	 * and null means no image is in progress.
	 */
	private final HashMap<String, HashSet<String>> imageOrderIds = new HashMap<>();
	/**
	 * Per alias, the IDs added by "N" operations during an image, used to decide whether a live
	 * change or delete refers to an order already known.
	 */
	private final HashMap<String, HashSet<String>> liveOrderIds = new HashMap<>();
	/**
	 * Per alias, every order ID sent to MBO listeners and not yet deleted, so a new image can
	 * cancel them all first.
	 */
	private final HashMap<String, HashSet<String>> depthOrderIds = new HashMap<>();

	private final boolean debugMode;

	private final LatencyMonitor latencyMonitor = new LatencyMonitor(this::emitLatencyAlert);
	private RithmicProvider client = null;
	/**
	 * Created with zero permits for each login and released once when the background login thread
	 * has assigned client, so the login callbacks block until that point.
	 */
	private volatile Semaphore loginSignal;

	private String currency = null;
	private String accountId = null;

	private boolean loggedIn = false;

	public RithmicAdapter() {
		this(false);
	}

	public RithmicAdapter(boolean debugMode) {
		this.debugMode = debugMode;
	}

	/**
	 * Example: exchange "cx" and symbol "ab" give "AB.CX"; every map and listener call in this
	 * class uses this form.
	 */
	private String toAlias(String exchange, String symbol) {
		return (symbol + "." + exchange).toUpperCase();
	}

	@Override
	public void subscribe(SubscribeInfo info) {
		String symbol = info.symbol;
		String exchange = info.exchange;
		String type = info.type;

		String alias = toAlias(exchange, symbol);
		InstrumentEntry entry = instruments.get(alias);
		if (entry != null && entry.subscribed) {
			for (Layer1ApiInstrumentListener listener : instrumentListeners) {
				listener.onInstrumentAlreadySubscribed(symbol, exchange, type);
			}
		} else if (symbol.isEmpty() || exchange.isEmpty()) {
			for (Layer1ApiInstrumentListener listener : instrumentListeners) {
				listener.onInstrumentNotFound(symbol, exchange, type);
			}
		} else {
			if(symbol == null || exchange == null) {
				throw new NullPointerException("Rithmic subscribe " + symbol  + " " + exchange);
			}
			client.subscribe(symbol, exchange);
		}
	}

	@Override
	public void sendOrder(OrderSendParameters parameters) {
		String alias = resolveAlias(parameters);

		InstrumentEntry entry = instruments.get(alias);
		if (entry == null) {
			throw new LayerException("You have subscribe to instrument data before you can send orders.");
		}
		InstrumentInfo info = entry.getInstrumentInfo();

		if (parameters.getClass() == SimpleOrderSendParameters.class) {
			SimpleOrderSendParameters simple = (SimpleOrderSendParameters) parameters;
			double stopPrice = simple.stopPrice;
			double limitPrice = simple.limitPrice;
			String rithmicDuration = toRithmicDuration(simple.duration);

			// A trailing stop is requested whenever stopLossTrailingStep is positive; the step
			// value itself is not passed on.
			client.sendOrder(info.symbol, info.exchange, simple.clientId, simple.isBuy, limitPrice, stopPrice, simple.stopLossTrailingStep > 0, simple.size, rithmicDuration, simple.takeProfitOffset, simple.stopLossOffset);

		} else if (parameters.getClass() == OsoOrderSendParameters.class
				|| parameters.getClass() == OcoOrderSendParameters.class) {

			@SuppressWarnings({ "unchecked", "rawtypes" })
			List<SimpleOrderSendParameters> orders = parameters.getClass() == OsoOrderSendParameters.class
					? ((OsoOrderSendParameters) parameters).orders
					: ((OcoOrderSendParameters) parameters).orders;

			// Each parameter is a parallel array with one slot per child order. Every child gets
			// the parent's symbol and exchange, and a constant 0 goes in each slot of the int
			// array after the stop prices.
			client.sendChain(
					parameters.getClass() == OsoOrderSendParameters.class ? "oso" : "oco",
					orders.stream().map(o -> info.symbol).toArray(String[]::new),
					orders.stream().map(o -> info.exchange).toArray(String[]::new),
					orders.stream().map(o -> o.clientId).toArray(String[]::new),
					PrimitiveArrays.toBooleanArray(orders.stream().map(o -> o.isBuy).toArray(Boolean[]::new)),
					orders.stream().mapToDouble(o -> o.limitPrice).toArray(),
					orders.stream().mapToDouble(o -> o.stopPrice).toArray(),
					orders.stream().mapToInt(o -> 0).toArray(),
					orders.stream().mapToInt(o -> o.size).toArray(),
					orders.stream().map(o -> toRithmicDuration(o.duration)).toArray(String[]::new),
					orders.stream().mapToInt(o -> o.takeProfitOffset).toArray(),
					orders.stream().mapToInt(o -> o.stopLossOffset).toArray()
			);
		}
	}

	/**
	 * IOC is sent as "OC", and DAY, FOK and GTC pass through by enum name. Any other duration
	 * throws, so such orders never reach the client.
	 */
	private String toRithmicDuration(OrderDuration duration) {
		String rithmicDuration = duration == OrderDuration.IOC ? "OC" : duration.name();
		if (!"DAY".equals(rithmicDuration) && !"FOK".equals(rithmicDuration) && !"GTC".equals(rithmicDuration) && !"OC".equals(rithmicDuration)) {
			throw new RuntimeException(rithmicDuration + " not supported");
		}
		return rithmicDuration;
	}

	@Override
	public void updateOrder(OrderUpdateParameters parameters) {
		// The order must already be in orderBuilders, which onLineUpdate fills; an unknown id
		// makes the lookup below return null. Parameter types not listed here are ignored.
		String orderId = parameters.orderId;
		String instrumentAlias = orderBuilders.get(parameters.orderId).getInstrumentAlias();
		String symbol = symbols.get(instrumentAlias);
		String exchange = exchanges.get(instrumentAlias);

		if (parameters.getClass() == OrderCancelParameters.class) {
			client.cancelOrder(symbol, exchange, orderId, ((OrderCancelParameters) parameters).batchId, ((OrderCancelParameters) parameters).batchEnd);
		} else if (parameters.getClass() == OrderMoveParameters.class) {
			OrderMoveParameters move = (OrderMoveParameters) parameters;
			client.moveOrder(symbol, exchange, orderId, move.limitPrice, move.stopPrice);
		} else if (parameters.getClass() == OrderMoveToMarketParameters.class) {
			OrderMoveToMarketParameters move = (OrderMoveToMarketParameters) parameters;
			client.modifyOrderToMarketPrice(symbol, exchange, orderId, move.offset);
		} else if (parameters.getClass() == OrderResizeParameters.class) {
			OrderResizeParameters resize = (OrderResizeParameters) parameters;
			client.modifyOrderSize(symbol, exchange, orderId, resize.size);
		}
	}

	@Override
	public void login(LoginData loginData) {
		// Shuts down any previous client before a new one is built.
		close();

		RithmicLoginData rlData = (RithmicLoginData) loginData;
		this.loginSignal = new Semaphore(0);
		ThreadUtils.createThread(() -> {
			// The provider receives this adapter as its listener, so login callbacks may arrive
			// before the constructor returns. They wait on loginSignal to see the assigned client.
			client = new RithmicProvider(this, rlData.user, rlData.password, rlData.system, rlData.gateway);
			this.loggedIn = client.getAggregated();
			loginSignal.release();
		}).start();
	}

	@Override
	public void close() {
		if (client != null) {
			client.shutDown();
			client = null;
		}
	}

	@Override
	public void onLoginFailed() {
		// Waits on the new thread for the login thread's release, then reports wrong credentials
		// with a null message.
		ThreadUtils.createThread(() -> {
			try {
				loginSignal.acquire();
			} catch (InterruptedException e) {
				Log.error("Nothing supposed to interrupt runnable in onLoginFailed", e);
			}
			for (Layer1ApiAdminListener listener : adminListeners) {
				listener.onLoginFailed(LoginFailedReason.WRONG_CREDENTIALS, null);
			}
		}).start();
	}

	@Override
	public void onConnectionLost() {
		Log.warn("Rithmic connection lost");
		for (Layer1ApiAdminListener listener : adminListeners) {
			listener.onConnectionLost(DisconnectionReason.NO_INTERNET, null);
		}
	}

	@Override
	public void onConnectionRestored() {
		Log.warn("Rithmic connection restored");
		for (Layer1ApiAdminListener listener : adminListeners) {
			listener.onConnectionRestored();
		}
	}

	@Override
	public void onEngineCreationFailed(int errorNumber, String errorMessage) {
		Log.error("EngineCreationFailed, code=" + errorNumber + ", message=" + errorMessage);
		for (Layer1ApiAdminListener listener : adminListeners) {
			listener.onLoginFailed(LoginFailedReason.NO_INTERNET_CONNECTION, null);
		}
	}

	@Override
	public void onLoginSuccess() {
		ThreadUtils.createThread(() -> {
			try {
				loginSignal.acquire();
			} catch (InterruptedException e) {
				Log.error("Nothing supposed to interrupt runnable in onLoginFailed", e);
			}
			for (InstrumentEntry entry : instruments.values()) {
				if (entry.subscribed) {
					if(entry.getInstrumentInfo().symbol == null || entry.getInstrumentInfo().exchange == null) {
						throw new NullPointerException("Rithmic subscribe " + entry.getInstrumentInfo().symbol  + " " + entry.getInstrumentInfo().exchange);
					}
					client.subscribe(entry.getInstrumentInfo().symbol, entry.getInstrumentInfo().exchange);
				}
			}
			for (Layer1ApiAdminListener listener : adminListeners) {
				listener.onLoginSuccessful();
			}
		}).start();
	}

	@Override
	public void onForcedLogout() {
		for (Layer1ApiAdminListener listener : adminListeners) {
			listener.onConnectionLost(DisconnectionReason.SIMULTANEOUS_LOGIN, null);
		}
	}

	@Override
	public void onAdminAlert(String message) {
		for (Layer1ApiAdminListener listener : adminListeners) {
			listener.onSystemTextMessage(message, SystemTextMessageType.UNCLASSIFIED);
		}
	}

	@Override
	public void onNotify(String message) {
		for (Layer1ApiAdminListener listener : adminListeners) {
			listener.onSystemTextMessage(message, SystemTextMessageType.UNCLASSIFIED);
		}
	}

	@Override
	public int selectAccount(String[] accounts) {
		AccountInfo[] accountInfos = Arrays.stream(accounts).map(a -> new AccountInfo(a)).toArray(AccountInfo[]::new);
		int selectedIndex = 0;
		if (adminListeners.size() > 0) {
			SelectAccountMessage msg = new SelectAccountMessage(accountInfos);
			for (Layer1ApiAdminListener listener : adminListeners) {
				listener.onUserMessage(msg);
			}
			try {
				selectedIndex = msg.get();
			} catch (InterruptedException e) {
				Log.error("Account selection failed - using the first one", e);
			}
		}
		if (accounts.length > 0) {
			accountId = accounts[selectedIndex];
			// Only the part before the first "/" is kept, e.g. "A1/B2" becomes "A1"; an empty
			// array leaves accountId unchanged.
			accountId = accountId.split("/")[0];
		}
		return selectedIndex;
	}

	@Override
	public void onAccountSelected(String accountId, String accountName, String message) { }

	@Override
	public void onPnlUpdate(
			long time,
			String fcmId,
			String ibId,
			int accountSize,
			double accountBalance,
			double cashOnHand,
			double openPositionPnL,
			String currency,
			String exchange,
			double dayOpenPnL,
			double dayClosedPnL
	) {
		// Only updates with both fcmId and ibId null are published, and they also set the currency
		// that later status updates use.
		if (fcmId == null && ibId == null) {
			this.currency = currency;
			// The first balance argument is computed as dayOpenPnL minus cashOnHand; the other
			// values pass through, with accountId from selectAccount.
			super.publishBalance(dayOpenPnL - cashOnHand, openPositionPnL, cashOnHand, dayClosedPnL, dayOpenPnL, currency, -1, accountId);
		} else {
			assert fcmId != null && ibId != null;
		}
	}

	@Override
	public void onLineUpdate(
			boolean isMarketOrder,
			String symbol,
			String exchange,
			String account,
			double avgFillPrice,
			String orderTypeStr,
			double limitPrice,
			double stopPrice,
			String orderId,
			long modificationDate,
			String typeStr,
			int unfilledSize,
			int fillSize,
			String statusStr,
			String reason,
			String notes,
			String positionEffect,
			String remoteOrderId,
			String durationStr
	) {

		// Records the alias mapping even for lines that are dropped below, so updateOrder can
		// route commands.
		String alias = toAlias(exchange, symbol);
		exchanges.put(alias, exchange);
		symbols.put(alias, symbol);

		OrderType orderType = parseOrderType(orderTypeStr);
		OrderStatus orderStatus = parseOrderStatus(statusStr, reason);
		OrderDuration duration = parseDuration(durationStr);

		// A status that cannot be mapped drops the whole line; a warning is logged only for
		// non-empty status text.
		if (orderStatus == null) {
			if (!StringUtils.isEmpty(statusStr)) {
				Log.warn("Failed to parse order status: " + statusStr + ", completion reason: " + reason);
			}
			return;
		}

		// Alias, id, market flag, order type and account are fixed when an order is first seen;
		// later lines update only prices, sizes, time, status and duration.
		OrderInfoBuilder builder = orderBuilders.get(orderId);
		if (builder == null) {
			builder = new OrderInfoBuilder(alias, orderId, isMarketOrder, orderType, account, false);
			orderBuilders.put(orderId, builder);
		}
		builder.setLimitPrice(limitPrice);
		builder.setStopPrice(stopPrice);
		builder.setModificationUtcTime(modificationDate);
		builder.setUnfilled(unfilledSize);
		builder.setFilled(fillSize);
		builder.setAverageFillPrice(avgFillPrice);
		builder.setStatus(orderStatus);

		// An empty duration string parses to null, so the duration from an earlier line is kept.
		if (duration != null) {
			builder.setDuration(duration);
		}

		// Once set, the flag is never cleared. Example: a stop order with status "modified,
		// trigger pending" is WORKING but stays untriggered, and a later "open" line marks it
		// triggered.
		if (!builder.isStopTriggered()) {
			builder.setStopTriggered(
					(
							(orderType == OrderType.STP || orderType == OrderType.STP_LMT)
									&& orderStatus == OrderStatus.WORKING
									&& !statusStr.contains("trigger pending")
					)
			);
		}
		super.publishOrderUpdate(builder.build());

		// Republished so the status carries the working buy and sell volumes after this order
		// change.
		publishStatus(alias);
	}

	@Override
	public void onFillReport(
			boolean isMarket,
			int quantity,
			String symbol,
			String exchange,
			double avgFillPrice,
			double fillPrice,
			double commission,
			String account,
			String orderId,
			long timestamp,
			String tradeId,
			int positionAfter,
			int positionBefore,
			String fcmId,
			String ibId,
			String currency,
			String orderType,
			String transactionId
	) {
		if ("sod".equalsIgnoreCase(transactionId)) {
			// reports marked "sod" are not forwarded
			return;
		}
		// The transaction id is passed on as the execution id, with the fill price rather than the
		// average price.
		super.publishExecution(new ExecutionInfo(orderId, quantity, fillPrice, transactionId, timestamp));
	}

	@Override
	public void addInstrument(String symbol, String exchange, double pips, double sizeMultiplier, String productCode) {
		String alias = toAlias(exchange, symbol);
		// The full name appends the product code to the alias, e.g. "AB.CX - " followed by the
		// code.
		String fullName = alias + " - " + productCode;
		InstrumentInfo info = new InstrumentInfo(symbol, exchange, null, pips, sizeMultiplier, fullName, false);
		InstrumentEntry entry = new InstrumentEntry(alias, info);
		instruments.put(alias, entry);
		// Marked subscribed so a repeat subscribe is reported as already subscribed and a later
		// login resubscribes it.
		entry.subscribed = true;

		for (Layer1ApiInstrumentListener listener : instrumentListeners) {
			listener.onInstrumentAdded(alias, info);
		}

		// Replaces any earlier set, so MBO IDs tracked for this alias start empty.
		depthOrderIds.put(alias, new HashSet<>());
	}

	@Override
	public void instrumentNotFound(String symbol, String exchange) {
		for (Layer1ApiInstrumentListener listener : instrumentListeners) {
			listener.onInstrumentNotFound(symbol, exchange, null);
		}
	}

	@Override
	public void onDepthData(
			String symbol,
			String exchange,
			boolean isBuy,
			double price,
			long size,
			boolean isSnapshot,
			long utcDateTime
	) {
		// Updates for aliases that have not been added are ignored.
		String alias = toAlias(exchange, symbol);
		InstrumentEntry entry = instruments.get(alias);

		if (entry == null) {
			return;
		}

		// Example: price 100.25 with pips 0.25 gives tick 401; rounding absorbs floating-point
		// error in the division.
		int tickPrice = (int) Math.round(price / entry.getInstrumentInfo().pips);

		entry.depthTracker.setLevel(isBuy, tickPrice, (int) size);

		checkLatency(utcDateTime);

		if (debugMode) {
			for (Layer1ApiAdminListener listener : adminListeners) {
				listener.onUserMessage(new TimestampMessage(utcDateTime * 1000));
			}
		}
	}

	@Override
	public void onDepthDataByOrder(
			String symbol,
			String exchange,
			boolean isSnapshot,
			String operation,
			boolean isBuy,
			double size,
			double price,
			int implicitSize,
			String orderId,
			long utcDateTime
	) {
		// Applies one by-order book event. While an image is being built, snapshot and live events
		// are reconciled so each order is sent to listeners once.
		final String alias = toAlias(exchange, symbol);

		InstrumentEntry entry = instruments.get(alias);
		if (entry == null) {
			return;
		}
		double pips = entry.getInstrumentInfo().pips;

		// An empty operation is treated as a new order.
		if ("".equals(operation)) {
			operation = "N";
		}

		HashSet imageOrders = imageOrderIds.get(alias);
		HashSet liveOrders = liveOrderIds.get(alias);
		HashSet orders = depthOrderIds.get(alias);
		if (imageOrders != null) {
			// A snapshot record for an ID already seen live during this image is dropped, as the
			// live data supersedes it.
			if (isSnapshot) {
				if (imageOrders.contains(orderId)) {
					return;
				}
			} else {
				imageOrders.add(orderId);
				// Logs once at each multiple of 500 live IDs, e.g. at 500 and 1000, not on every
				// update beyond the limit.
				if (imageOrders.size() >= 500
						&& imageOrders.size() % 500 == 0) {
					Log.error("Maximum number of live orders received during image construction exceeded, current: " + imageOrders.size());
				}
				// During an image a change for an order not yet added becomes an add, and a delete
				// for one is dropped, since listeners never saw it.
				if ("C".equals(operation) && !liveOrders.contains(orderId)) {
					Log.debug("RithmicProvider#onDepthDataByOrder(): Change of non-existing Order ID (image): " + orderId);
					operation = "N";
				} else if ("D".equals(operation) && !liveOrders.contains(orderId)) {
					Log.debug("RithmicProvider#onDepthDataByOrder(): Deletion of non-existing Order ID (image): " + orderId);
					return;
				}

			}
		}

		switch (operation) {
			case "N": {
				// The null checks let adds work outside an image and before addInstrument has
				// created the tracking set.
				if (liveOrders != null) {
					liveOrders.add(orderId);
				}
				if (orders != null) {
					orders.add(orderId);
				}
				int tickPrice = (int) Math.round(price / pips);
				for (Layer1ApiMboDataListener listener : mboDataListeners) {
					listener.onMboSend(alias, orderId, isBuy, tickPrice, implicitSize);
				}
			}
			break;
			// A replace changes only price and size, so no ID set is touched.
			case "C": {
				int tickPrice = (int) Math.round(price / pips);
				for (Layer1ApiMboDataListener listener : mboDataListeners) {
					listener.onMboReplace(alias, orderId, tickPrice, implicitSize);
				}
			}
			break;
			case "D":
				if (orders != null) {
					orders.remove(orderId);
				}
				for (Layer1ApiMboDataListener listener : mboDataListeners) {
					listener.onMboCancel(alias, orderId);
				}
				break;
			default:
				Log.error("Unknown updateType " + operation);
				break;
		}

		checkLatency(utcDateTime);

		if (debugMode) {
			for (Layer1ApiAdminListener listener : adminListeners) {
				listener.onUserMessage(new TimestampMessage(utcDateTime * 1000));
			}
		}
	}

	/**
	 * A timestamp of 0 is skipped. Other values are scaled by 1000 to the nanosecond form
	 * recordLatency expects.
	 */
	private void checkLatency(long exchangeTime) {
		if (exchangeTime != 0) {
			latencyMonitor.recordLatency(exchangeTime * 1000);
		}
	}

	/**
	 * Nothing is emitted while loggedIn is true. Example: a 600 ms spike gives 0.6 seconds and the
	 * text "~0.6 seconds delay", while 0 sends the same notification id with active false.
	 */
	private void emitLatencyAlert(long latency) {
		if (loggedIn) {
			return;
		}

		// a latency of 0 clears the alert
		boolean active = latency != 0;
		double sec = (double) latency / TimeUnit.SECONDS.toNanos(1);

		String message = String.format("Data latency spike detected! (~%.1f seconds delay; Connection: Rithmic)",
				sec
		);
		UserMessageNotification notification =
				new UserMessageNotification(null, notificationId, message, active, 0, null);
		for (Layer1ApiAdminListener listener : adminListeners) {
			listener.onUserMessage(notification);
		}
	}

	@Override
	public void onDepthDataByOrderImageStart(String symbol, String exchange) {
		String alias = toAlias(exchange, symbol);

		for (Layer1ApiAdminListener listener : adminListeners) {
			listener.onUserMessage(new MboFreezingLayer.FreezeRequest(alias, true));
		}

		HashSet orders = depthOrderIds.computeIfAbsent(alias, (k) -> new HashSet());
		for (Layer1ApiMboDataListener listener : mboDataListeners) {
			for (Object ido : orders) {
				String id = (String) ido;
				listener.onMboCancel(alias, id);
			}
		}
		orders.clear();

		imageOrderIds.put(alias, new HashSet<>());
		liveOrderIds.put(alias, new HashSet<>());
	}

	@Override
	public void onDepthDataByOrderImageEnd(String symbol, String exchange) {
		String alias = toAlias(exchange, symbol);

		imageOrderIds.remove(alias);
		liveOrderIds.remove(alias);

		for (Layer1ApiAdminListener listener : adminListeners) {
			listener.onUserMessage(new MboFreezingLayer.FreezeRequest(alias, false));
		}
	}

	@Override
	public void onMarketMode(String symbol, String exchange, String openCloseMode) {
		String alias = toAlias(exchange, symbol);
		InstrumentEntry entry = instruments.get(alias);
		if (entry == null) {
			return;
		}
		// A mode string that cannot be parsed is treated as OPEN.
		MarketMode mode = MarketMode.valueOfLoose(openCloseMode);
		if (mode == null) {
			Log.debug("Received marked mode " + openCloseMode + " for " + alias + " - not parsed, considering Open");
			mode = MarketMode.OPEN;
		}

		for (Layer1ApiDataListener listener : dataListeners) {
			listener.onMarketMode(alias, mode);
		}
	}

	@Override
	public void onTrade(
			String symbol,
			String exchange,
			double price,
			int size,
			String type,
			long utcDateTime,
			String aggressorId,
			String matchType
	) {
		String alias = toAlias(exchange, symbol);
		InstrumentEntry entry = instruments.get(alias);
		if (entry == null) {
			return;
		}
		// Unlike other callbacks, the trade price is left as a fractional tick value and not
		// rounded.
		double tickPrice = price / entry.getInstrumentInfo().pips;
		boolean isBuy;
		// "B" and "S" give the aggressor side directly; any other type infers it from the current
		// depth at that price.
		if ("B".equals(type)) {
			isBuy = true;
		} else if ("S".equals(type)) {
			isBuy = false;
		} else {
			isBuy = entry.depthTracker.isBidAggressor(tickPrice);
		}

		int bas = 0;
		// The execution tracker decides from price, aggressor id and side whether this trade
		// starts a new aggressive execution.
		boolean isAggressor = entry.executionTracker.isExecutionStart(tickPrice, aggressorId, isBuy, false);

		TradeInfo ti = new TradeInfo(false, isBuy, isAggressor, false, aggressorId, matchType);
		for (Layer1ApiDataListener listener : dataListeners) {
			listener.onTrade(alias, tickPrice, size, ti);
		}
	}

	@Override
	public void onNewOrder(String symbol, String exchange, String orderId, boolean isBuy, double price, int size) { }

	@Override
	public void onOrderRejected(String symbol, String exchange, boolean isBuy, double price, int size, String errorMsg) {
		for (Layer1ApiAdminListener listener : adminListeners) {
			listener.onSystemTextMessage(errorMsg, SystemTextMessageType.ORDER_FAILURE);
		}
	}

	@Override
	public void onOrderFailure(String symbol, String exchange, boolean isBuy, double price, String errorMsg) {
		for (Layer1ApiAdminListener listener : adminListeners) {
			listener.onSystemTextMessage(errorMsg, SystemTextMessageType.ORDER_FAILURE);
		}
	}

	@Override
	public void onOrderUpdated(
			String symbol,
			String exchange,
			String orderId,
			double price,
			int size,
			int completedSize
	) { }

	@Override
	public void onOrderCancelled(String symbol, String exchange, String orderId) { }

	@Override
	public void onExecution(
			String symbol,
			String exchange,
			String orderId,
			String clientOrderId,
			boolean isBuy,
			double price,
			int size
	) { }

	/**
	 * Replaces the alias's stored status with these values. Currency comes from the last account
	 * PnL update and is null until one has arrived.
	 */
	@Override
	public void onStatus(
			String symbol,
			String exchange,
			String accountId,
			double openPnl,
			double dayClosedPnl,
			int openQuantity,
			double openAverageEntryPrice,
			int dayTradedVolume
	) {
		String alias = toAlias(exchange, symbol);

		StatusInfoBuilder builder = new StatusInfoBuilder()
				.setInstrumentAlias(alias)
				.setUnrealizedPnl(openPnl)
				.setRealizedPnl(dayClosedPnl)
				.setCurrency(currency)
				.setPosition(openQuantity)
				.setAveragePrice(openAverageEntryPrice)
				.setVolume(dayTradedVolume);
		statusBuilders.put(alias, builder);

		publishStatus(alias);
	}

	/**
	 * Publishes nothing until onStatus has stored a builder for the alias. Working volumes are
	 * filled in only when a volume tracker exists for it.
	 */
	private void publishStatus(String alias) {
		StatusInfoBuilder builder = statusBuilders.get(alias);
		if (builder != null) {
			OrderVolumeTracker tracker = volumeTrackers.get(alias);
			if (tracker != null) {
				builder.setWorkingBuys(tracker.getBuyVolume());
				builder.setWorkingSells(tracker.getSellVolume());
			}

			StatusInfo statusInfo = builder.build();
			for (Layer1ApiTradingListener listener : tradingListeners) {
				listener.onStatus(statusInfo);
			}
		}
	}

	@Override
	public void unsubscribe(String alias) {
		InstrumentEntry entry = instruments.get(alias);
		if (entry == null) {
			return;
		}
		entry.subscribed = false;

		ThreadUtils.createThread(() -> {
			for (Layer1ApiInstrumentListener listener : instrumentListeners) {
				client.unsubscribe(entry.getInstrumentInfo().symbol, entry.getInstrumentInfo().exchange);
				listener.onInstrumentRemoved(alias);
			}
		}).start();
	}

	/**
	 * "OC" maps to IOC, the reverse of toRithmicDuration, and an empty string gives null so
	 * callers keep the previous duration.
	 */
	private static OrderDuration parseDuration(String durationStr) {
		switch (durationStr) {
			case "OC":
				return OrderDuration.IOC;
			case "":
				return null;
			default:
				return OrderDuration.valueOfLoose(durationStr);
		}
	}

	/**
	 * Codes without a mapping, including the listed ones, give null, and that null becomes the
	 * order type of a newly created builder.
	 */
	private OrderType parseOrderType(String orderType) {
		switch (orderType) {
			case "M":
				return OrderType.MKT;
			case "L":
				return OrderType.LMT;
			case "STP":
				return OrderType.STP;
			case "SLMT":
				return OrderType.STP_LMT;
			// types without a Layer1 equivalent
			case "MIT":
			case "LIT":
			case "E":
			default:
				break;
		}
		return null;
	}

	/**
	 * The status text is compared in lower case. A "complete" status depends on the completion
	 * reason, e.g. "F" gives FILLED; an unknown reason or status gives null, so onLineUpdate drops
	 * the line.
	 */
	private static OrderStatus parseOrderStatus(String status, String completionReason) {
		switch (status.toLowerCase()) {
			case "open pending":
			case "order received from client":
			case "order sent to exch":
			case "order received by exch gateway":
				return OrderStatus.PENDING_SUBMIT;
			case "modify pending":
			case "modify sent to exch":
			case "modify received by exch gateway":
				return OrderStatus.PENDING_MODIFY;
			case "cancel pending":
			case "cancel received from client":
			case "cancel sent to exch":
			case "cancel received by exch gateway":
				return OrderStatus.PENDING_CANCEL;
			case "open":
			case "trigger pending":
			case "modified":
			case "modified, trigger pending":
			case "partial":
				return OrderStatus.WORKING;
			case "complete":
				switch (completionReason) {
					case "F":
						return OrderStatus.FILLED;
					case "C":
					case "PFBC":
						return OrderStatus.CANCELLED;
					case "R":
					case "FA":
						return OrderStatus.REJECTED;
				}
		}

		return null;
	}

	@Override
	public String getSource() {
		return "Rithmic";
	}

	@Override
	public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
		Layer1ApiProviderSupportedFeaturesBuilder builder = new Layer1ApiProviderSupportedFeaturesBuilder();
		builder.setTrading(true);
		builder.setOco(true);
		builder.setMbo(true);
		builder.setTrailingStopsAsBracketChildren(true);
		builder.setBrackets(true);
		builder.setMarketMode(true);
		builder.setSupportedOrderDurations(Arrays.asList(OrderDuration.DAY, OrderDuration.GTC, OrderDuration.FOK, OrderDuration.IOC));
		builder.setSupportedStopOrders(Arrays.asList(OrderType.MKT, OrderType.LMT));
		builder.setConvertOrderToMkt(true);
		builder.setBalanceSupported(true);
		builder.setExchangeUsedForSubscription(true);
		builder.setTypeUsedForSubscription(false);

		return builder.build();
	}

	@Override
	public void onHistoricalTrades(
			String symbol,
			String exchange,
			long[] timestamps,
			double[] prices,
			int[] sizes,
			int[] aggressors
	) {
		String alias = toAlias(exchange, symbol);

		InstrumentEntry entry = instruments.get(alias);
		if (entry == null) {
			return;
		}

		int length = timestamps.length;
		HistoricalDataSet.TradeEvent[] trades = new HistoricalDataSet.TradeEvent[length];
		for (int i = 0; i < length; ++i) {
			int tickPrice = (int) Math.round(prices[i] / entry.getInstrumentInfo().pips);
			trades[i] = new HistoricalDataSet.TradeEvent(TimeUnit.MILLISECONDS.toNanos(timestamps[i]), tickPrice, sizes[i], aggressors[i]);
		}

		for (Layer1ApiAdminListener listener : adminListeners) {
			listener.onUserMessage(new HistoricalDataSet(alias, trades));
		}
	}

	@Override
	public void onYesterdayBar(String symbol, String exchange, double high, double low, double open, double close) {
		String alias = toAlias(exchange, symbol);

		InstrumentEntry entry = instruments.get(alias);
		if (entry == null) {
			return;
		}

		double pips = entry.getInstrumentInfo().pips;

		int openTicks = (int) Math.round(open / pips);
		int highTicks = (int) Math.round(high / pips);
		int lowTicks = (int) Math.round(low / pips);
		int closeTicks = (int) Math.round(close / pips);

		for (Layer1ApiAdminListener listener : adminListeners) {
			listener.onUserMessage(new BarMessage(alias, openTicks, highTicks, lowTicks, closeTicks));
		}
	}

}

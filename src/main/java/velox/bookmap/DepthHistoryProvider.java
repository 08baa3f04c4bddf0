/*
 * Loads recent market history for each instrument when it is added and delivers it downstream as
 * one HistoricalDataSet. The class relays another provider: instrument events record instrument
 * info and a left border, and a single-thread executor then runs loadHistoricalData. That method
 * picks a time width, either from a depth entry lookup or from an explicit width request. It asks
 * the storage to import missing data from cloud or a history server, then replays local recording
 * files through DepthTradesCollector instances. loadRecordingRange stitches overlapping recordings
 * into consecutive ranges: each opens with a book snapshot, ends by zeroing every level, and is
 * recorded as a reset point. Schedules arrive as user messages and let collectors emit market mode
 * changes at session boundaries.
 */
package velox.bookmap;

import com.dxfeed.schedule.Schedule;
import com.dxfeed.schedule.Session;
import com.dxfeed.schedule.SessionFilter;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

import velox.api.layer1.Layer1ApiListener;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.BmSimpleHistoricalDataInfo;
import velox.api.layer1.data.HistoricalDataInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.Layer1ApiInjectorRelay;
import velox.api.layer1.layers.utils.OrderBook;
import velox.api.layer1.messages.DxFeedBboEvent;
import velox.api.layer1.providers.data.DxFeedUtils;
import velox.bookmap.HistoricalDataSet.ActiveDepthUpdateEvent;
import velox.bookmap.HistoricalDataSet.BboHistoryEvent;
import velox.bookmap.HistoricalDataSet.DepthEvent;
import velox.bookmap.HistoricalDataSet.DepthUpdateEvent;
import velox.bookmap.HistoricalDataSet.DirectTradeEvent;
import velox.bookmap.HistoricalDataSet.HistoryEvent;
import velox.bookmap.HistoricalDataSet.MarketModeEvent;
import velox.bookmap.HistoricalDataSet.TradeEvent;
import velox.bookmap.ThreadUtils.ResetPointsPanelHolder;

public class DepthHistoryProvider extends Layer1ApiInjectorRelay implements Layer1ApiListener, Layer1ApiProvider {

	public static interface DepthEntryLookup {
		DepthEntry findEntry(String symbol, String exchange, String type);
	}

	public static class DepthEntry {

		/**
		 * The first three modes have zero duration and are resolved in loadHistoricalData (NONE
		 * falls through to its zero duration); interval modes give the reader width directly in
		 * nanoseconds.
		 */
		public static enum CalculationMode {
			FROM_TRADING_START("Trading start", 0), 
			FROM_LOCAL_TIME("From time", 0), 
			NONE("None", 0), 
			INTERVAL_1H("1 hour", TimeUnit.HOURS.toNanos(1)), 
			INTERVAL_2H("2 hours", TimeUnit.HOURS.toNanos(2)), 
			INTERVAL_3H("3 hours", TimeUnit.HOURS.toNanos(3)), 
			INTERVAL_6H("6 hours", TimeUnit.HOURS.toNanos(6)), 
			INTERVAL_12H("12 hours", TimeUnit.HOURS.toNanos(12)), 
			INTERVAL_1D("24 hours", TimeUnit.DAYS.toNanos(1)), 
			INTERVAL_36H("36 hours", TimeUnit.HOURS.toNanos(36)), 
			INTERVAL_2D("48 hours", TimeUnit.DAYS.toNanos(2)), 
			INTERVAL_60H("60 hours", TimeUnit.HOURS.toNanos(60)), 
			INTERVAL_72H("72 hours", TimeUnit.HOURS.toNanos(72)), 
			INTERVAL_84H("84 hours", TimeUnit.HOURS.toNanos(84)), 
			INTERVAL_96H("96 hours", TimeUnit.HOURS.toNanos(96)), 
			;

			public final String text;
			public final long duration;

			private CalculationMode(String text, long duration) {
				this.text = text;
				this.duration = duration;
			}

			/**
			 * customTimeMinutes counts minutes since midnight, and -1 means unset; for example 570
			 * with FROM_LOCAL_TIME formats as "From time (09:30)".
			 */
			public String format(long customTimeMinutes) {
				if (this == FROM_LOCAL_TIME && customTimeMinutes != -1) {
					return String.format("%s (%02d:%02d)", text, customTimeMinutes / 60, customTimeMinutes % 60);
				} else {
					return text;
				}
			}

		}

		/**
		 * Builds an entry whose strings, mode and forced time are all null, with zero custom
		 * minutes.
		 */
		private DepthEntry() {
			this(null, null, null, null, 0, null);
		}

		public final String symbol;
		public final String exchange;
		public final String type;
		public final CalculationMode calculationMode;
		/**
		 * Minutes since midnight, read only when the mode is FROM_LOCAL_TIME.
		 */
		public int customTimeMinutes;
		/**
		 * When non-null, loadHistoricalData uses this as the reader width and ignores the
		 * calculation mode.
		 */
		public final Long forcedTimeNanoseconds;

		public DepthEntry(String symbol, String exchange, String type, CalculationMode calculationMode,
				int customTimeMinutes) {
			this(symbol, exchange, type, calculationMode, customTimeMinutes, null);
		}

		public DepthEntry(String symbol, String exchange, String type, CalculationMode calculationMode,
				int customTimeMinutes, Long forcedTimeNanoseconds) {
			this.symbol = symbol;
			this.exchange = exchange;
			this.type = type;
			this.calculationMode = calculationMode;
			this.customTimeMinutes = customTimeMinutes;
			this.forcedTimeNanoseconds = forcedTimeNanoseconds;
		}

		@Override
		public String toString() {
			return forcedTimeNanoseconds == null ? calculationMode.format(customTimeMinutes)
					: "Forced: " + forcedTimeNanoseconds;
		}

	}

	/**
	 * Entries are guarded by locking the list itself, and their order matters: findEntry returns
	 * the first match, while getLastEntry scans from the end.
	 */
	public static class DepthEntryStore implements DepthEntryLookup {

		private ArrayList<DepthEntry> entries = new ArrayList<>();

		@Override
		public DepthEntry findEntry(String symbol, String exchange, String type) {

			synchronized (entries) {
				// "AUTO" on either side acts as a wildcard for symbol and exchange; otherwise they
				// compare case-insensitively. For example, an entry with symbol "AUTO" matches any
				// requested symbol.
				return entries.stream()
						.filter(entry -> StringUtils.equalsIgnoreCase(entry.symbol, symbol) || "AUTO".equals(symbol)
								|| "AUTO".equals(entry.symbol))
						.filter(entry -> StringUtils.equalsIgnoreCase(entry.exchange, exchange) || "AUTO".equals(exchange)
								|| "AUTO".equals(entry.exchange))
						.filter(entry -> {

							String entryType = ObjectUtils.firstNonNull(entry.type, "");
							String sourceType = ObjectUtils.firstNonNull(type, "");

							// Any two types ending in "@DXFEED" match whatever their prefix;
							// "X@DXFEED_CME" does not end with "@DXFEED", so CME types only match
							// other CME types here.
							if ((entryType.endsWith("@DXFEED") && sourceType.endsWith("@DXFEED"))
									|| (entryType.endsWith("@DXFEED_CME") && sourceType.endsWith("@DXFEED_CME")))
								return true;

							// With an "AUTO@" prefix on either side, only the text after the last
							// '@' is compared, so "AUTO@P" matches "FUT@P"; otherwise the full
							// types compare case-insensitively.
							if (entryType.startsWith("AUTO@") || sourceType.startsWith("AUTO@")) {
								return getProvider(entryType).equals(getProvider(sourceType));
							} else {
								return StringUtils.equalsIgnoreCase(entryType, sourceType);
							}

						}).findFirst().orElse(null);
			}

		}

		/**
		 * Returns the text after the last '@', or the whole string when there is none.
		 */
		private String getProvider(String type) {
			String[] splitType = type.split("@");
			return splitType[splitType.length - 1];
		}

		/**
		 * Removes the first entry that the wildcard rules match, so an AUTO entry can displace a
		 * specific one, then appends the new entry. The nested lock in findEntry is reentrant on
		 * the same monitor.
		 */
		public void setEntry(DepthEntry entry) {

			synchronized (entries) {
				DepthEntry existingEntry = findEntry(entry.symbol, entry.exchange, entry.type);

				if (existingEntry != null) {
					entries.remove(existingEntry);
				}

				entries.add(entry);
			}

		}

		/**
		 * Uses an exact, case-sensitive type match and returns the most recently added match, or
		 * null; type must be non-null because equals is called on it.
		 */
		public DepthEntry getLastEntry(String type) {
			synchronized (entries) {
				DepthEntry lastFound = null;

				for (int i = entries.size() - 1; i >= 0; i--) {
					DepthEntry entry = entries.get(i);

					if (type.equals(entry.type)) {
						lastFound = entry;
						break;
					}
				}

				return lastFound;
			}
		}

		@Override
		public String toString() {
			return "[" + entries + "]";
		}

	}

	public interface TimeRangeProvider {
		public ResetPointsPanelHolder<Long, Long> getRange(String alias);
	}

	/**
	 * Receives reader callbacks for one recording file and buffers the timestamped events. Raw
	 * depth goes through LevelSizeTracker, which calls back onLevelChanged and onDepth3.
	 * replayUpTo later applies buffered depth to an order book and drops the consumed prefix. The
	 * lists are expected in nondecreasing time order, because trimming stops at the first event at
	 * or after the border.
	 */
	class DepthTradesCollector implements LevelListener, ReaderListener {

		private final String symbol;

		/**
		 * Timestamp in nanoseconds of the record being processed; the reading loop sets it before
		 * each record.
		 */
		private long time;
		private OrderBook orderBook = new OrderBook();
		/**
		 * Latest active-range event consumed by replayUpTo, restated at the start of each loaded
		 * range.
		 */
		private ActiveDepthUpdateEvent lastState = null;
		private List<DepthEvent> depthUpdates = new ArrayList<>();
		private List<TradeEvent> trades = new ArrayList<>();
		private List<MarketModeEvent> marketModes = new ArrayList<>();
		private List<DirectTradeEvent> directTrades = new ArrayList<>();
		private List<BboHistoryEvent> bboEvents = new ArrayList<>();
		private final LevelSizeTracker depthHandler;
		private final Schedule schedule;
		private Session session;
		/**
		 * Stays null until the first session is recorded, so that session always emits a mode
		 * event.
		 */
		private Boolean tradingState = null;

		public DepthTradesCollector(Schedule schedule, String symbol) {
			this.symbol = symbol;
			this.depthHandler = new LevelSizeTracker(this, false, true);
			this.schedule = schedule;
		}

		public void setTime(long ns) {
			this.time = ns;
		}

		/**
		 * Emits a MarketModeEvent only when the trading flag changes, stamped with the session
		 * start in nanoseconds rather than the current time; the collector time is saved and
		 * restored around it.
		 */
		private void recordSession(Session session) {
			if (tradingState == null || tradingState != session.isTrading()) {
				long storedTime = this.time;
				this.time = TimeUnit.MILLISECONDS.toNanos(session.getStartTime());
				marketModes.add(new MarketModeEvent(session.getStartTime() * TimeUnit.MILLISECONDS.toNanos(1), session.isTrading()));
				tradingState = session.isTrading();
				this.time = storedTime;
			}
		}

		/**
		 * Does nothing without a schedule. Otherwise it finds the session on first use, then walks
		 * forward until the current time is before the session end, recording each mode change.
		 * For example, at time 10:05 with a session ending at 10:00, the next session starting at
		 * 10:00 is recorded. Sessions must be contiguous, and a gap throws.
		 */
		private void advanceSession() {
			if (schedule != null) {
				if (session == null) {
					// Nanoseconds convert to milliseconds by integer division, as the schedule
					// works in milliseconds.
					session = schedule.getSessionByTime(time / TimeUnit.MILLISECONDS.toNanos(1));
					recordSession(session);
				}

				while (time >= TimeUnit.MILLISECONDS.toNanos(session.getEndTime())) {
					session = session.findNextSession(SessionFilter.ANY);

					if (TimeUnit.MILLISECONDS.toNanos(session.getStartTime()) > time) {
						throw new RuntimeException("Should not happen: session starts @ " + session.getStartTime() + ", previos ended at " + session.getPrevSession(SessionFilter.ANY) + ", current time = " + time + " (ns)");
					}

					recordSession(session);
				}
			}
		}

		@Override
		public void onDepth(String alias, boolean isBid, int price, int size) {
			// No session advance here; it happens in the tracker callbacks this call produces.
			depthHandler.updateLevel(alias, isBid, price, size);
		}

		@Override
		public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
			advanceSession();
			// The aggressor side is encoded as 1 for bid and -1 for ask.
			trades.add(new TradeEvent(time, price, size, tradeInfo.isBidAggressor ? 1 : -1));
		}

		@Override
		public void onUserMessage(Object data) {
			// The exact class check skips any subclass of IcebergInfo.
			if (data.getClass() == IcebergInfo.class) {
				IcebergInfo icebergInfo = (IcebergInfo) data;
				advanceSession();
				directTrades.add(new DirectTradeEvent(time, icebergInfo.price, icebergInfo.size));
			}
		}

		@Override
		public void onUserBytes(String alias, byte[] data) {
			// Only this alias carries BBO data; the event is rewrapped with the collector's symbol
			// and stamped with the current record time, without a session advance.
			if ("DXFEED_BBO_EVENT.1".equals(alias)) {
				DxFeedBboEvent bboEvent = (DxFeedBboEvent) SerializationUtils.deserialize(data);
				DxFeedBboEvent toHistory = new DxFeedBboEvent(symbol, bboEvent);
				bboEvents.add(new BboHistoryEvent(time, toHistory));
			}
		}

		@Override
		public String toString() {
			return "DepthTradesCollector [time=" + time + ", depthUpdates=" + depthUpdates + ", trades=" + trades
					+ ", marketModes=" + marketModes + ", directTrades=" + directTrades + "]";
		}

		@Override
		public void onLevelChanged(String alias, int price, int size) {
			advanceSession();
			depthUpdates.add(new ActiveDepthUpdateEvent(time, price, size));
		}

		@Override
		public void onDepth3(String alias, boolean isBid, int price, int size) {
			advanceSession();
			depthUpdates.add(new DepthUpdateEvent(time, isBid, price, size));
		}

		/**
		 * Applies every depth event strictly before the timestamp to the order book or to
		 * lastState, then drops those events; the other lists are only trimmed. For example, with
		 * depth events at 5, 7 and 9 and timestamp 8, the events at 5 and 7 are applied and the
		 * one at 9 is kept.
		 */
		public void replayUpTo(long currentTimestamp) {
			// Defaults to the full size, so everything is removed when no event reaches the
			// timestamp.
			int removeUpTo = depthUpdates.size();

			for (int i = 0; i < depthUpdates.size(); i++) {
				DepthEvent depthEvent = depthUpdates.get(i);

				if (depthEvent.getTimestamp() >= currentTimestamp) {
					removeUpTo = i;
					break;
				}

				if (depthEvent instanceof DepthUpdateEvent) {
					DepthUpdateEvent deu = (DepthUpdateEvent) depthEvent;
					orderBook.onUpdate(deu.isBid(), deu.getPrice(), deu.getSize());
				} else {
					lastState = (ActiveDepthUpdateEvent) depthEvent;
				}
			}

			depthUpdates.subList(0, removeUpTo).clear();

			trimBefore(currentTimestamp, trades);
			trimBefore(currentTimestamp, marketModes);
			trimBefore(currentTimestamp, directTrades);
			trimBefore(currentTimestamp, bboEvents);
		}

		/**
		 * Removes the leading run of events stamped before the border and relies on the list being
		 * sorted by time.
		 */
		private void trimBefore(long border, List<? extends HistoryEvent> list) {
			int removeUpTo = list.size();

			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getTimestamp() >= border) {
					removeUpTo = i;
					break;
				}
			}

			list.subList(0, removeUpTo).clear();
		}

		/**
		 * Emits each bid level and then each ask level as a DepthUpdateEvent stamped with the
		 * given time.
		 */
		public List<DepthUpdateEvent> getBookSnapshot(long timestamp) {

			List<DepthUpdateEvent> snapshot = new ArrayList<>(orderBook.getBidMap().size() + orderBook.getAskMap().size());
			for (Map.Entry<Integer, Long> entry : orderBook.getBidMap().entrySet()) {
				snapshot.add(new DepthUpdateEvent(timestamp, true, entry.getKey(), entry.getValue().intValue()));
			}
			for (Map.Entry<Integer, Long> entry : orderBook.getAskMap().entrySet()) {
				snapshot.add(new DepthUpdateEvent(timestamp, false, entry.getKey(), entry.getValue().intValue()));
			}
			return snapshot;
		}

	}

	/**
	 * loadNanos is the width to load, localNanos the time-zone part of it, and borderTime the left
	 * border of already loaded data, all in nanoseconds.
	 */
	static class TimeRange {
		public long loadNanos;
		public long localNanos;
		public long borderTime;

		public TimeRange(long loadNanos, long localNanos, long borderTime) {
			this.loadNanos = loadNanos;
			this.localNanos = localNanos;
			this.borderTime = borderTime;
		}

		@Override
		public String toString() {
			// Prints both widths in whole hours and the border as a date, converting nanoseconds
			// to milliseconds.
			return "{"
					+ loadNanos / TimeUnit.HOURS.toNanos(1) + " "
					+ localNanos / TimeUnit.HOURS.toNanos(1) + " "
					+ new Date(borderTime / 1000000)
					+ "}";
		}

	}

	private static final long DAY_NANOS = TimeUnit.DAYS.toNanos(1);

	/**
	 * The single thread runs history loads one at a time, in request order.
	 */
	private final Executor executor = Executors.newSingleThreadExecutor();

	private final HistoricalDataStorage historyProvider;
	private final Map<String, Schedule> schedules = new HashMap<>();
	/**
	 * Size multipliers are kept as strings, as findFilesFor and importFromBmServer take them.
	 */
	private final Map<String, String> sizeMultipliers = new ConcurrentHashMap<>();
	private final Map<String, InstrumentInfo> instrumentInfos = new HashMap<>();
	/**
	 * Earliest time, in nanoseconds, covered by loaded history for each alias. It starts at the
	 * add time and moves left after a load; it is always accessed under its own lock.
	 */
	private final Map<String, Long> loadedDataLeftBorders = new HashMap<>();
	private final DepthEntryLookup depthEntries;
	/**
	 * Hours of history per key: "LOCAL" gives the local width, and ThreadUtils.getOffsetHours
	 * gives the per-instrument width.
	 */
	private Map<String, Integer> timeOffsetHours;
	private Set<DxFeedUtils.Exchange> dxFeedSources;
	private final boolean loadFromCloud;
	/**
	 * Filled in login; a true value makes loadHistoricalData return an empty set for that provider
	 * type.
	 */
	private final Map<ProviderType, Boolean> demoByProviderType = new HashMap<>();

	public DepthHistoryProvider(Layer1ApiProvider provider, HistoricalDataStorage historyProvider, boolean loadFromCloud,
			DepthEntryLookup depthEntries, Map<String, Integer> timeOffsetHours, Set<DxFeedUtils.Exchange> dxFeedSources) throws IOException {
		super(provider);
		this.loadFromCloud = loadFromCloud;
		this.historyProvider = historyProvider;
		this.depthEntries = depthEntries;
		this.timeOffsetHours = timeOffsetHours;
		this.dxFeedSources = dxFeedSources;
	}

	@Override
	public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
		super.onInstrumentAdded(alias, instrumentInfo);

		synchronized (instrumentInfos) {
			instrumentInfos.put(alias, instrumentInfo);
		}

		long nowTime = provider.getCurrentTime();

		synchronized (loadedDataLeftBorders) {
			loadedDataLeftBorders.put(alias, nowTime);
		}
		
		sizeMultipliers.put(alias, "" + instrumentInfo.sizeMultiplier);

		requestHistory(alias, null);
	}

	@Override
	public void onInstrumentRemoved(String alias) {
		// Without a border, later getTimeRange calls log an error and return zero widths.
		super.onInstrumentRemoved(alias);
		synchronized (loadedDataLeftBorders) {
			loadedDataLeftBorders.remove(alias);
		}
	}

	/**
	 * Captures the time on the calling thread before queueing. Nothing is queued when the info is
	 * missing or pips is NaN. A null width means a default load; a non-null width means an
	 * extension to the left of the loaded data.
	 */
	private void requestHistory(final String alias, Long width) {
		final long instrumentAddedTime = getCurrentTime();

		synchronized (instrumentInfos) {
			final InstrumentInfo instrumentInfo = instrumentInfos.get(alias);

			if (instrumentInfo != null && !Double.isNaN(instrumentInfo.pips)) {

				executor.execute(() -> {
					HistoricalLoadCancel cancel = new HistoricalLoadCancel(alias);
					TimeoutFlag timeoutFlag = new TimeoutFlag();
					// Shows a progress notification whose cancel action marks the shared cancel
					// object.
					safeInject(() -> onUserMessage(new UserMessageNotification(null, UserMessageNotification.uniqueId, ThreadUtils.buildMessageText(alias, null, null), true, 650, () -> cancel.confirmCancel())));

					HistoricalDataSet result;
					// A RuntimeException clears the notification, logs the failure and shows an
					// error dialog on the Swing thread.
					try {
						result = loadHistoricalData(instrumentAddedTime, alias, instrumentInfo, cancel,
								timeoutFlag, width);
					} catch (RuntimeException e) {
						Log.warn("Failed to load historical data for " + alias, e);
						safeInject(() -> onUserMessage(new UserMessageNotification(null, UserMessageNotification.uniqueId, "", false, 650, null)));
						SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null,
								"Historical data loading failed: " + e.getMessage(), "Historical data", JOptionPane.ERROR_MESSAGE));
						return;
					}

					// loadHistoricalData returns null after a cancel, so the result is used only
					// when not cancelled.
					if (!cancel.isCancelled()) {
						result.setProfile(cancel);
						safeInject(() -> onUserMessage(result));
					} else {
						Log.info("Data loading was cancelled by user");
						safeInject(() -> onUserMessage(new UserMessageNotification(null, UserMessageNotification.uniqueId, "", false, 650, null)));
					}

					// The timeout notice is shown independently of delivery, after a partial cloud
					// load.
					if (timeoutFlag.timedOut) {
						Log.info("Cloud data loading timed out");
						SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, 
								"<html>Recent historical chart data loading incomplete<br>Only local data was loaded for this time interval</html>", "Cloud data time out", JOptionPane.INFORMATION_MESSAGE));
					}

				});
			}
		}
	}

	@Override
	public void login(LoginData loginData) {
		LoginData unwrappedLoginData = loginData;

		if (unwrappedLoginData instanceof ProviderLoginData) {
			unwrappedLoginData = ((ProviderLoginData) unwrappedLoginData).loginData;
		}

		if (unwrappedLoginData instanceof DxFeedLoginData) {
			DxFeedLoginData dxFeedLoginData = (DxFeedLoginData) unwrappedLoginData;
			demoByProviderType.put(dxFeedLoginData.providerType, dxFeedLoginData.isDemo);
		}

		super.login(loginData);
	}

	/**
	 * Builds the data set in four steps: choose widths, import missing data, replay recordings
	 * from startTime up to instrumentAddedTime, and validate that no event lies after that time.
	 * For example, with LOCAL at 24 hours, an instrument offset of 12 hours and an INTERVAL_6H
	 * entry, the import width is min(24h, 6h) = 6h.
	 */
	public HistoricalDataSet loadHistoricalData(long instrumentAddedTime, String symbol, InstrumentInfo instrumentInfo,
			HistoricalLoadCancel cancel, TimeoutFlag timeoutFlag, Long widthNanoseconds) {
		Schedule schedule = schedules.get(symbol);

		ProviderType providerType = MultiplatformProvider.parseProviderType(instrumentInfo.type);
		long localZoneOffsetNanos = TimeUnit.HOURS
				.toNanos(timeOffsetHours.getOrDefault("LOCAL", 0));
		long timeZoneOffsetNanos = TimeUnit.HOURS.toNanos(ThreadUtils.getOffsetHours(timeOffsetHours, 0, instrumentInfo));

		// For external providers, the time-zone width is at least the local width.
		if (providerType.isExternal()) {
			timeZoneOffsetNanos = Math.max(localZoneOffsetNanos, timeZoneOffsetNanos);
		}

		long importTimeWidthNanos = Math.max(localZoneOffsetNanos, timeZoneOffsetNanos);

		long readerTimeWidthNanos;

		if (widthNanoseconds == null) {
			DepthEntry depthEntry = depthEntries.findEntry(instrumentInfo.symbol, instrumentInfo.exchange,
					instrumentInfo.type);
			Log.info("Depth parameters for " + symbol + ": " + depthEntry);

			// When no entry matches, the default is a 24-hour interval.
			if (depthEntry == null) {
				depthEntry = new DepthEntry("", "", "", DepthEntry.CalculationMode.INTERVAL_1D, 0);
			}

			if (depthEntry.forcedTimeNanoseconds != null) {
				readerTimeWidthNanos = depthEntry.forcedTimeNanoseconds;
			} else if (depthEntry.calculationMode == DepthEntry.CalculationMode.FROM_LOCAL_TIME) {
				// The width runs back to the configured clock time, moved to yesterday if it lies
				// ahead. For example, 570 minutes at 08:00 gives yesterday 09:30, a width of 22.5
				// hours.
				Calendar now = Calendar.getInstance();
				Calendar then = Calendar.getInstance();
				then.set(Calendar.MILLISECOND, 0);
				then.set(Calendar.SECOND, 0);
				then.set(Calendar.MINUTE, depthEntry.customTimeMinutes % 60);
				then.set(Calendar.HOUR_OF_DAY, depthEntry.customTimeMinutes / 60);

				if (then.after(now)) {
					then.add(Calendar.DAY_OF_MONTH, -1);
				}

				readerTimeWidthNanos = TimeUnit.MILLISECONDS.toNanos(now.getTimeInMillis() - then.getTimeInMillis());
			} else if (depthEntry.calculationMode == DepthEntry.CalculationMode.FROM_TRADING_START) {
				if (schedule == null) {
					throw new IllegalStateException("FROM_TRADING_START can be used only for DxFeed");
				}

				// The width runs from the start of the session containing instrumentAddedTime up
				// to that time.
				Session currentSession = schedule.getSessionByTime(TimeUnit.NANOSECONDS.toMillis(instrumentAddedTime));
				readerTimeWidthNanos = instrumentAddedTime 
						- TimeUnit.MILLISECONDS.toNanos(currentSession.getStartTime());

			} else {
				readerTimeWidthNanos = depthEntry.calculationMode.duration;
			}

			importTimeWidthNanos = Math.min(importTimeWidthNanos, readerTimeWidthNanos);
		} else {
			// An extension starts from the loaded left border rather than now, and imports at most
			// the requested width.
			TimeRange range = getTimeRange(symbol);
			readerTimeWidthNanos = range.loadNanos;
			timeZoneOffsetNanos = range.localNanos;
			importTimeWidthNanos = Math.min(widthNanoseconds, readerTimeWidthNanos);
			instrumentAddedTime = range.borderTime;
		}

		List<TradeEvent> trades = new ArrayList<>();
		List<DepthEvent> depthUpdates = new ArrayList<>();
		List<DirectTradeEvent> directTrades = new ArrayList<>();
		List<MarketModeEvent> marketModes = new ArrayList<>();
		ArrayList<BboHistoryEvent> bboEvents = new ArrayList<>();
		ArrayList<ResetPointsPanelHolder<Long, Long>> resetPoints = new ArrayList<>();

		if (providerType.isDxFeed()) {
			// Demo logins return an empty set without importing or reading files.
			if (Boolean.TRUE.equals(demoByProviderType.get(providerType)) || providerType == ProviderType.DXDEMO)
				return buildResult(symbol, trades, directTrades, depthUpdates, marketModes, bboEvents, resetPoints);

			if (schedule == null) {
				Log.warn("DxFeed Schedule == null for " + symbol);
			}
		}

		if (DxFeedUtils.isDxFeedProvider(providerType)) {
			// The import width is capped by the time-zone width; a missing demo flag counts as
			// false.
			historyProvider.importMissingData(instrumentInfo, instrumentAddedTime, loadFromCloud,
					Math.min(timeZoneOffsetNanos, importTimeWidthNanos),
					cancel, timeoutFlag, dxFeedSources, demoByProviderType.get(providerType) == null ? false : demoByProviderType.get(providerType));
		}
		
		// A null features result is treated as a disconnected provider, and the server import is
		// skipped.
		Layer1ApiProviderSupportedFeatures supportedFeatures = getSupportedFeatures(providerType);
		
		if (supportedFeatures != null) {
			HistoricalDataInfo info = supportedFeatures.historicalDataInfo;

			if (info != null) {

				// Only this exact class is handled; AppConfig.historyServerUrl overrides the
				// server URL when non-null.
				if (info.getClass() == BmSimpleHistoricalDataInfo.class) {
					BmSimpleHistoricalDataInfo bmInfo = (BmSimpleHistoricalDataInfo) info;
					historyProvider.importFromBmServer(ObjectUtils.firstNonNull(AppConfig.historyServerUrl, bmInfo.serverUrl), instrumentInfo, sizeMultipliers.get(symbol), instrumentAddedTime,
							Math.min(timeZoneOffsetNanos, importTimeWidthNanos), providerType, cancel, timeoutFlag);
				} else {
					throw new IllegalArgumentException("Historical data info of unknown class: " + info.getClass());
				}

			}			
		} else {
			Log.warn("Skipping import of data from bm server for " + symbol + " - probably disconnected");
		}

		if (cancel.isCancelled())
			return null;

		// Recordings that end before this time contribute nothing and are filtered out.
		long startTime = instrumentAddedTime - importTimeWidthNanos;

		List<InstrumentRecording> recordings = historyProvider.findFilesFor(instrumentInfo, sizeMultipliers.get(symbol)).stream()
				.filter(r -> r.getEndTime() >= startTime)
				.collect(Collectors.toList());

		if (recordings.size() > 0) {

			// Holds recordings whose data may still overlap the range being built, in insertion
			// order, each with its fully read collector.
			Map<InstrumentRecording, DepthTradesCollector> active = new LinkedHashMap<>();
			long lastTime = startTime;

			// Each file is read fully into its collector. Then the span from the previous boundary
			// to this recording's start is flushed using the already active recordings, and
			// finally this recording joins them.
			for (InstrumentRecording recording : recordings) {
				try {
					DepthTradesCollector collector = new DepthTradesCollector(schedule, symbol);

					try (RecordedFeedReader reader = new RecordedFeedReader(collector, recording.getRecordingFile(), null, null)) {
						Long timestamp;

						// A null last time ends the file normally; an EOFException also ends it.
						while ((timestamp = reader.getLastTime()) != null) {
							collector.setTime(timestamp);
							reader.processNextRecord();
						}
					} catch (EOFException e) {
						// reached end of file
					}

					// The recording start is capped at instrumentAddedTime, so no range extends
					// past now.
					long endTime = Math.min(recording.getStartTime(), instrumentAddedTime);

					if (!active.isEmpty() && endTime > lastTime) {
						loadRecordingRange(active, lastTime, endTime, trades, depthUpdates, directTrades,
								marketModes, bboEvents, resetPoints);
					}

					active.put(recording, collector);
					// Never earlier than startTime; for example, with startTime 100 and a
					// recording starting at 80, lastTime becomes 100.
					lastTime = Math.max(endTime, startTime);
				} catch (IOException | RecordingException e) {
					Log.warn("Failed to load historical data from file " + recording, e);
				}
			}

			if (!active.isEmpty()) {
				synchronized (loadedDataLeftBorders) {
					// The left border moves back to startTime, so getTimeRange counts this span as
					// loaded.
					loadedDataLeftBorders.put(symbol, instrumentAddedTime - importTimeWidthNanos);
				}

				// The final range ends at the latest end among the active recordings, capped at
				// instrumentAddedTime.
				loadRecordingRange(active, lastTime, Math.min(instrumentAddedTime, active.keySet().stream()
						.mapToLong(InstrumentRecording::getEndTime).max().orElseThrow(() -> new RuntimeException("There should be the last recording"))),
						trades, depthUpdates, directTrades, marketModes, bboEvents, resetPoints);
			} else {
				Log.info("No active recording files are valid, won't import historical data");
			}

		}

		long selectedTime = instrumentAddedTime;

		// Any trade, direct trade, depth or mode event after instrumentAddedTime aborts the load
		// with an exception.
		if (trades.stream().anyMatch(t -> t.getTimestamp() > selectedTime) ||
				directTrades.stream().anyMatch(t -> t.getTimestamp() > selectedTime) ||
				depthUpdates.stream().anyMatch(t -> t.getTimestamp() > selectedTime) ||
				marketModes.stream().anyMatch(t -> t.getTimestamp() > selectedTime)) {
			throw new IllegalStateException("Imported timestamp right of current time");
		}

		return buildResult(symbol, trades, directTrades, depthUpdates, marketModes, bboEvents, resetPoints);
	}

	private HistoricalDataSet buildResult(String symbol, List<TradeEvent> trades,
			List<DirectTradeEvent> directTrades,
			List<DepthEvent> depthUpdates, List<MarketModeEvent> marketModes,
			List<BboHistoryEvent> bboEvents,
			ArrayList<ResetPointsPanelHolder<Long, Long>> resetPoints) {
		// Profile is left null here; requestHistory sets it on the result before delivery.
		return new HistoricalDataSet(symbol,
				trades.toArray(new TradeEvent[0]), directTrades.toArray(new DirectTradeEvent[0]),
				depthUpdates.toArray(new DepthEvent[0]), marketModes.toArray(new MarketModeEvent[0]),
				bboEvents.toArray(new BboHistoryEvent[0]),
				resetPoints.toArray(new ResetPointsPanelHolder[0]), null);
	}

	/**
	 * Fills [startNanos, endNanos) recursively. The earliest-ending active recording bounds the
	 * current sub-range, and the recording with the lowest priority value supplies its data. For
	 * example, with A ending at 50 (priority 2) and B ending at 90 (priority 1), the range [10,80)
	 * gives [10,50) from B; A is then removed and [50,80) also comes from B.
	 */
	private void loadRecordingRange(Map<InstrumentRecording, DepthTradesCollector> active, long startNanos,
			long endNanos,
			List<TradeEvent> trades, List<DepthEvent> depthUpdates, List<DirectTradeEvent> directTrades,
			List<MarketModeEvent> marketModes,
			List<BboHistoryEvent> bboEvents, List<ResetPointsPanelHolder<Long, Long>> resetPoints) {

		// A reversed interval throws; an empty one, or no active recordings, ends the recursion.
		if (endNanos < startNanos) {
			throw new RuntimeException("Invalid interval");
		} else if (active.isEmpty() || endNanos == startNanos) {
			return;
		}

		InstrumentRecording recording = active.keySet().stream().min((r1, r2) -> Long.compare(r1.getEndTime(), r2.getEndTime())).orElseThrow(() -> new RuntimeException("There should be at least one recording here"));
		InstrumentRecording nextRecording = active.keySet().stream().min((r1, r2) -> Long.compare(r1.getPriority(), r2.getPriority())).orElseThrow(() -> new RuntimeException("There should be at least one recording here"));
		long newStartNanos = recording.getEndTime();
		long newEndNanos = Math.min(newStartNanos, endNanos);

		DepthTradesCollector collector = active.get(nextRecording);
		collector.replayUpTo(startNanos);
		// Restates the latest active price range at the sub-range start, before the book snapshot.
		if (collector.lastState != null) {
			depthUpdates.add(new ActiveDepthUpdateEvent(startNanos, collector.lastState.getFirstActivePrice(),
					collector.lastState.getLastActivePrice()));
		}
		depthUpdates.addAll(collector.getBookSnapshot(startNanos));

		// Because replayUpTo(startNanos) already dropped earlier events, only events in
		// [startNanos, newEndNanos) are copied.
		collector.depthUpdates.stream().filter(update -> update.getTimestamp() < newEndNanos)
				.forEachOrdered(depthUpdates::add);
		collector.trades.stream().filter(trade -> trade.getTimestamp() < newEndNanos).forEachOrdered(trades::add);
		collector.marketModes.stream().filter(mode -> mode.getTimestamp() < newEndNanos)
				.forEachOrdered(marketModes::add);
		collector.directTrades.stream().filter(trade -> trade.getTimestamp() < newEndNanos)
				.forEachOrdered(directTrades::add);
		collector.bboEvents.stream().filter(trade -> trade.getTimestamp() < newEndNanos)
				.forEachOrdered(bboEvents::add);

		// Every collector advances, so its book reflects newEndNanos when the next sub-range
		// begins.
		active.values().forEach(tc -> tc.replayUpTo(newEndNanos));
		
		// Clear every book level just before the end of the range
		depthUpdates.addAll(
				collector.getBookSnapshot(newEndNanos - 1).stream()
						.map(update -> new DepthUpdateEvent(update.getTimestamp(), update.isBid(), update.getPrice(), 0))
						.collect(Collectors.toList()));
		// A first price above the last marks an empty active range at the sub-range end.
		depthUpdates.add(new ActiveDepthUpdateEvent(newEndNanos - 1, Integer.MAX_VALUE, Integer.MIN_VALUE));

		resetPoints.add(new ResetPointsPanelHolder<>(startNanos, newEndNanos));

		// Recurses only when the earliest recording ends inside the requested range; otherwise the
		// range is complete.
		if (newEndNanos == newStartNanos) {
			active.remove(recording);
			loadRecordingRange(active, newEndNanos, endNanos, trades, depthUpdates, directTrades, marketModes,
					bboEvents, resetPoints);
		}

	}

	@Override
	public void onUserMessage(Object data) {

		// Builds and stores the schedule for the alias, which later loads use for
		// FROM_TRADING_START and for market modes.
		if (data.getClass() == AliasedProfile.class) {
			AliasedProfile aliasedProfile = (AliasedProfile) data;
			Schedule schedule = Schedule.getInstance(aliasedProfile.profile);
			schedules.put(aliasedProfile.alias, schedule);
		}

		super.onUserMessage(data);
	}

	/**
	 * Computes how much more history may still load. For dxFeed, Saturday adds the current hour,
	 * Sunday adds 24 plus the hour, and Monday adds 48 hours; for example, Sunday at 10:00 adds 34
	 * hours. Then the span already loaded is subtracted: with a 24-hour width and a border 30
	 * hours back, nothing remains.
	 */
	private TimeRange getTimeRange(String alias) {
		synchronized (instrumentInfos) {

			InstrumentInfo instrumentInfo = instrumentInfos.get(alias);

			long localZoneOffsetNanos = TimeUnit.HOURS
					.toNanos(timeOffsetHours.getOrDefault("LOCAL", 0));
			long timeZoneOffsetNanos = TimeUnit.HOURS.toNanos(ThreadUtils.getOffsetHours(timeOffsetHours, 0, instrumentInfo));

			if (DxFeedUtils.isDxFeedProvider(MultiplatformProvider.parseProviderType(alias))) {
				Calendar now = Calendar.getInstance();
				int dayOfWeek = now.get(Calendar.DAY_OF_WEEK);
				int hour = now.get(Calendar.HOUR_OF_DAY);
				long loadAdjustNanos = 0;

				if (dayOfWeek == 7) {
					loadAdjustNanos = TimeUnit.HOURS.toNanos(hour);
				} else if (dayOfWeek == 1) {
					loadAdjustNanos = TimeUnit.HOURS.toNanos(24 + hour);
				} else if (dayOfWeek == 2) {
					loadAdjustNanos = TimeUnit.HOURS.toNanos(48);
				}

				localZoneOffsetNanos += loadAdjustNanos;
				timeZoneOffsetNanos += loadAdjustNanos;
			}

			long currentTime = provider.getCurrentTime();
			Long loadedDataLeftBorder;
			synchronized (loadedDataLeftBorders) {
				loadedDataLeftBorder = loadedDataLeftBorders.get(alias);
			}

			// A missing border yields zero widths, so no further data loads.
			if (loadedDataLeftBorder == null) {
				Log.error("Unexpected: loadedDataLeftBorder is null for " + alias
						+ ". Is this instrument already unsubscribed? Forbidding to load additional data");
				return new TimeRange(0, 0, currentTime);
			}

			long nanosLoaded = Math.max(0, currentTime - loadedDataLeftBorder);

			long loadNanosForCloud = Math.max(0, localZoneOffsetNanos - nanosLoaded);
			long loadNanosForTimeZone = Math.max(0, timeZoneOffsetNanos - nanosLoaded);
			long loadNanos = Math.max(loadNanosForCloud, loadNanosForTimeZone);

			// The border becomes the time an extension load starts from, in place of now.
			return new TimeRange(loadNanos, loadNanosForTimeZone, loadedDataLeftBorder);
		}
	}

	@Override
	public Object sendUserMessage(Object data) {

		if (data.getClass() == HistoricalDataRequest.class) {
			HistoricalDataRequest request = (HistoricalDataRequest) data;
			requestHistory(request.alias, request.width);
			return null;
		} else if (data.getClass() == ListenerHolder.class) {
			ListenerHolder listenerHolder = (ListenerHolder) data;
			listenerHolder.listener.accept(new TimeRangeProvider() {

				@Override
				public ResetPointsPanelHolder<Long, Long> getRange(String alias) {
					TimeRange range = getTimeRange(alias);
					return new ResetPointsPanelHolder<>(range.loadNanos, range.localNanos);
				}

			});
			return null;
		} else {
			return super.sendUserMessage(data);
		}
	}

	/**
	 * Asks the wrapped provider, through a user message, for the features of the given provider
	 * type.
	 */
	private Layer1ApiProviderSupportedFeatures getSupportedFeatures(ProviderType providerType) {
		MultiplatformProvider.ProviderFeaturesRequest request = new MultiplatformProvider.ProviderFeaturesRequest(
				providerType);
		return (Layer1ApiProviderSupportedFeatures) provider.sendUserMessage(request);
	}

}

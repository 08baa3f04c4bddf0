/*
 * Records live market data into per-instrument history files while passing each event on to the
 * next layer. The relay keeps one InstrumentRecorder per alias in recorders, and all its maps are
 * guarded by the recorders lock. Trade, depth and BBO callbacks are forwarded first and then
 * handed to that alias's recorder. A recorder merges trades that share a price and aggressor, and
 * holds depth updates per price until they age, the best price moves or the worst price changes.
 * Files are finished on instrument removal, connection loss or close, and are reopened as new
 * files when the connection returns.
 */
package velox.bookmap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

import velox.api.layer1.Layer1ApiListener;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.DisconnectionReason;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.Layer1ApiRelay;
import velox.api.layer1.layers.utils.OrderBook;
import velox.api.layer1.messages.DxFeedBboEvent;
import velox.api.layer1.providers.data.ProviderSelectorMessage;

public class HistoryRecordingRelay extends Layer1ApiRelay implements Layer1ApiListener, Layer1ApiProvider {

	/**
	 * A pending merged trade whose first trade is more than this (100 ms) behind the current time
	 * is written on the next event.
	 */
	private static final long AGGREGATION_WINDOW_NANOS = TimeUnit.MILLISECONDS.toNanos(100);
	/**
	 * A held depth update is written once its first queuing time is more than this (1000 ms)
	 * behind the current time.
	 */
	private static final long ORDER_HOLD_WINDOW_NANOS = TimeUnit.MILLISECONDS.toNanos(1000);
	private static final String BBO_CLASS_FILTER = "velox.**;java.lang.*;!*";

	/**
	 * A class the filter rejects, or a broken stream, surfaces as IOException and is rethrown as
	 * an unchecked SerializationException, which leaves onUserMessage before the message is
	 * forwarded.
	 */
	private static DxFeedBboEvent deserializeBbo(byte[] payload) {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(payload))) {
			in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(BBO_CLASS_FILTER));
			return (DxFeedBboEvent) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new SerializationException(e);
		}
	}

	/**
	 * Handled in onUserMessage: it flushes the named alias's writer without closing its file, and
	 * it is not passed further down.
	 */
	public static class StopRecordingMessage {
		private String instrumentAlias;

		public StopRecordingMessage(String instrumentAlias) {
			this.instrumentAlias = instrumentAlias;
		}
	}

	/**
	 * Holds one open writer for one alias, plus the pending trade and held depth state; every call
	 * reaches it under the relay's recorders lock.
	 */
	class InstrumentRecorder {

		private BookmapRecorder writer;
		private final ReadOptions writeContext;
		String alias;
		File file;
		OrderBook orderBook = new OrderBook();

		// vars for aggregating individual trades
		double lastTradePrice = Double.NaN;
		int lastTradeSize = 0;
		boolean lastAggressorIsBid;
		long lastTradeTime = 0L;
		double directTradePrice = Double.NaN;
		int directTradeSize = 0;
		long directTradeTime = 0L;
		/**
		 * Time of the latest event; expiry and flushAll run before it is updated, so the writes
		 * they trigger carry the previous event's time.
		 */
		long lastEventTime;

		// vars for aggregating depth updates
		HashMap<Integer, Integer> bidSizes = new HashMap<>();
		HashMap<Integer, Integer> askSizes = new HashMap<>();
		/**
		 * Each entry pairs the time a price was first held with that price; the matching size map
		 * has exactly one entry per queued price, which lets removeOldest unbox its size.
		 */
		Queue<ImmutablePair<Long, Integer>> bidUpdates = new ArrayDeque<>();
		Queue<ImmutablePair<Long, Integer>> askUpdates = new ArrayDeque<>();

		public InstrumentRecorder(String alias, File file, long baseTime, String source) {
			super();
			this.alias = alias;
			this.file = file;
			writeContext = new ReadOptions();
			try {
				// The writer gets a no-op provider and opens the file as its main file at
				// baseTime; an IOException fails construction unchecked.
				writer = new BookmapRecorder(new NoOpLayer1ApiProvider(), true, false);
				writer.switchMainFile(baseTime, file, null, writeContext, source);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		public void onTrade2(double price, int size, TradeInfo tradeInfo) {
			expireStale();
			long currentTime = getCurrentTime();
			lastEventTime = currentTime;
			// OTC trades are written at once and never merged.
			if (tradeInfo.isOtc) {
				writeTrade(currentTime, price, size, tradeInfo);
			} else {
				// Example: 10 at 100.0 then 5 at 100.0, both bid-aggressor, leave 15 pending; a
				// later 3 at 100.25 writes the 15 at the current time and starts a new pending 3.
				// Because NaN equals nothing, the first trade always takes the else branch.
				if (lastTradePrice == price && lastAggressorIsBid == tradeInfo.isBidAggressor) {
					lastTradeSize += size;
				} else {
					flushTrade(currentTime);
					lastTradePrice = price;
					lastTradeSize = size;
					lastAggressorIsBid = tradeInfo.isBidAggressor;
					lastTradeTime = currentTime;
				}
			}
		}

		/**
		 * BBO events are not aggregated; each one is written at once as user data.
		 */
		public void onBbo(DxFeedBboEvent bbo) {
			expireStale();
			long currentTime = getCurrentTime();
			lastEventTime = currentTime;
			writeBbo(currentTime, bbo);
		}

		private void flushTrade(long currentTime) {
			// A zero size means nothing is pending, so repeated flushes write nothing.
			if (lastTradeSize > 0) {
				writeTrade(currentTime, lastTradePrice, lastTradeSize, 
						new TradeInfo(false, lastAggressorIsBid));
				lastTradePrice = Double.NaN;
				lastTradeSize = 0;
				lastTradeTime = 0L;
			}
		}

		private void flushDirectTrade(long currentTime) {
			if (directTradeSize > 0) {
				Log.warn("Trying to write direct trade / icebeg to historical data: not implemented");
				directTradePrice = Double.NaN;
				directTradeSize = 0;
				directTradeTime = 0L;
			}
		}

		private void flushStaleTrade() {
			// Only the start time of the pending trade is compared, so a run that keeps growing is
			// still written 100 ms after its first trade.
			if (lastTradeSize > 0 && lastTradeTime + AGGREGATION_WINDOW_NANOS < getCurrentTime()) {
				flushTrade(lastEventTime); // flush trade using old timestamp
			}
		}

		private void flushStaleDirectTrade() {
			if (directTradeSize > 0 && directTradeTime + AGGREGATION_WINDOW_NANOS < getCurrentTime()) {
				flushDirectTrade(lastEventTime); // flush trade using old timestamp
			}
		}

		/**
		 * The order of steps matters: expiry, then the book update, then flushAll if the best
		 * price moved, all before the new update is held. This writes the older held updates and
		 * trades before the update that moved the price.
		 */
		public void onDepth2(boolean isBid, int price, int size) {
			expireStale();
			long minPricePreBatch;
			if (isBid) {
				minPricePreBatch = orderBook.getWorstBidPriceOrNone();
				long bestPricePreBatch = orderBook.getBestBidPriceOrNone();
				orderBook.onUpdate(isBid, price, size);
				if (orderBook.getBestBidPriceOrNone() != bestPricePreBatch) {
					flushAll();
				}
			} else {
				minPricePreBatch = orderBook.getWorstAskPriceOrNone();
				long bestPricePreBatch = orderBook.getBestAskPriceOrNone();
				orderBook.onUpdate(isBid, price, size);
				if (orderBook.getBestAskPriceOrNone() != bestPricePreBatch) {
					flushAll();
				}
			}
			long currentTime = getCurrentTime();
			lastEventTime = currentTime;
			// Queue the price only if it has no held update yet; a repeated update just replaces the held size.
			if ((isBid ? bidSizes : askSizes).put(price, size) == null) {
				(isBid ? bidUpdates : askUpdates).add(new ImmutablePair<>(currentTime, price));
			}
			// If this side's worst price changed, the side is drained, including the update just
			// held, and those writes carry the current time.
			long minPricePostBatch = isBid ? orderBook.getWorstBidPriceOrNone() : orderBook.getWorstAskPriceOrNone();
			if (minPricePreBatch != minPricePostBatch) {
				// The worst price of this side changed: write out all held updates of this side.
				drainUpdates(isBid);
			}
		}
		
		/**
		 * Writes the held updates in queue order, that is, by the time each price was first held.
		 */
		private void drainUpdates(boolean writeBids) {
			Queue<ImmutablePair<Long, Integer>> queue = writeBids ? bidUpdates : askUpdates;
			while (!queue.isEmpty()) {
				removeOldest(writeBids);
			}
		}

		private void flushAll() {
			// Writes out all held depth updates of both sides and the pending trades.
			drainUpdates(true);
			drainUpdates(false);
			flushTrade(lastEventTime);
			flushDirectTrade(lastEventTime);
		}

		private void expireStale() {
			expireQueue(true);
			expireQueue(false);
			flushStaleTrade();
			flushStaleDirectTrade();
		}

		private void expireQueue(boolean writeBids) {
			Queue<ImmutablePair<Long, Integer>> queue = writeBids ? bidUpdates : askUpdates;
			// The queue is ordered by first-hold time, so stopping at the first fresh entry leaves
			// only younger ones.
			while (!queue.isEmpty() && queue.peek().left + ORDER_HOLD_WINDOW_NANOS < getCurrentTime()) {
				removeOldest(writeBids);
			}
		}

		/**
		 * Needs a non-empty queue; the size written is the latest one stored for the price, even
		 * if it arrived after the queued time.
		 */
		private void removeOldest(boolean writeBids) {
			Queue<ImmutablePair<Long, Integer>> queue = writeBids ? bidUpdates : askUpdates;
			Integer price = queue.poll().right;
			int size = (writeBids ? bidSizes : askSizes).remove(price);
			writeDepth(lastEventTime, writeBids, price, size);
		}

		public void writeDepth(long time, boolean isBid, int price, int size) {
			writer.recordDepth(time, alias, isBid, price, size);
		}

		public void writeTrade(long time, double price, int size, TradeInfo tradeInfo) {
			writer.recordTrade(time, alias, price, size, tradeInfo);
		}

		public void writeInstrument(long time, InstrumentInfo instrumentInfo) {
			writer.recordInstrumentAdded(time, alias, instrumentInfo);
		}

		private void writeBbo(long time, DxFeedBboEvent bbo) {
			// The type tag matches the one onUserMessage decodes.
			writer.recordUserDataAt(time, "DXFEED_BBO_EVENT.1", SerializationUtils.serialize(bbo));
		}

		/**
		 * Called from stopRecording after the recorder has been removed from the map; pending data
		 * is written before the file is closed.
		 */
		public void finish() {
			flushAll();
			try {
				writer.closeMainWriter(writeContext);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Only flushes buffered output; the file stays open and recording goes on.
		 */
		public void close2() {
			writer.flushMain();
		}
	}

	/**
	 * Registered through sendUserMessage; the consumer receives each created temp file and each
	 * finished file, and a later message replaces the earlier one.
	 */
	public static class FileConsumerMessage {
		public final Consumer<File> fileConsumer;

		public FileConsumerMessage(Consumer<File> fileConsumer) {
			super();
			this.fileConsumer = fileConsumer;
		}
	}

	/**
	 * Holds every tracked instrument, including demo ones that get no recorder; pausedInstruments
	 * holds those stopped by connection loss until the connection is restored.
	 */
	private final HashMap<String, InstrumentInfo> instrumentInfos = new HashMap<>();
	private final HashMap<String, InstrumentInfo> pausedInstruments = new HashMap<>();
	private final HashMap<String, InstrumentRecorder> recorders = new HashMap<>();
	private final HistoricalDataStorage fileNamer;
	/**
	 * The size multiplier is kept as text and passed in that form to the file namer.
	 */
	private final Map<String, String> sizeMultipliers = new HashMap<>();
	private final int historyDepth;
	private final boolean useRecordedTime;
	private final boolean stopOnConnectionLoss;
	private ProviderSelectorMessage providerSelector = null;
	private boolean demoMode;
	private FileConsumerMessage fileListener;

	public HistoryRecordingRelay(Layer1ApiProvider provider, HistoricalDataStorage fileNamer, int historyDepth, 
			boolean useRecordedTime, boolean stopOnConnectionLoss) {
		super(provider);
		this.fileNamer = fileNamer;
		this.historyDepth = historyDepth;
		this.useRecordedTime = useRecordedTime;
		this.stopOnConnectionLoss = stopOnConnectionLoss;
	}

	public HistoryRecordingRelay(Layer1ApiProvider provider, HistoricalDataStorage fileNamer, int historyDepth, 
			boolean useRecordedTime) {
		// Defaults stopOnConnectionLoss to true.
		this(provider, fileNamer, historyDepth, useRecordedTime, true);
	}

	@Override
	public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
		super.onInstrumentAdded(alias, instrumentInfo);
		// Instruments with NaN pips get no entry, so their events are only forwarded.
		if (Double.isNaN(instrumentInfo.pips)) {
			Log.info("Not recording instrument with pips=NaN " + alias);
			return;
		}
		synchronized (recorders) {
			startRecording(alias, instrumentInfo);
		}
	}

	/**
	 * The caller holds the recorders lock. Re-adding a known alias finishes its current file first
	 * and then opens a new one.
	 */
	private void startRecording(String alias, InstrumentInfo instrumentInfo) {
		if (instrumentInfos.put(alias, instrumentInfo) != null) {
			stopRecording(alias);
			// stopRecording removed the entry, so store the new info again
			instrumentInfos.put(alias, instrumentInfo);
		}
		sizeMultipliers.put(alias, "" + instrumentInfo.sizeMultiplier);
		ProviderType providerType = MultiplatformProvider.parseProviderType(instrumentInfo.type);
		// With && binding tighter than ||, demo DxFeed live and DXDEMO instruments keep their info
		// but get no recorder, so their events are not recorded.
		if (providerType.isDxFeedLive() && demoMode || providerType == ProviderType.DXDEMO) {
			return;
		}
		// The temp file is announced now, and the finished file is announced again in
		// stopRecording.
		File file = fileNamer.createTempFile(instrumentInfo, sizeMultipliers.get(alias), getCurrentTime(), historyDepth);
		notifyFileCreated(file);
		InstrumentRecorder recorder = new InstrumentRecorder(alias, file, getCurrentTime(), getSource());
		recorders.put(alias, recorder);
		recorder.writeInstrument(getCurrentTime(), instrumentInfo);
	}

	/**
	 * Removes both the recorder and the info; only when both existed is the file finished and
	 * renamed.
	 */
	private void stopRecording(String alias) {
		synchronized (recorders) {
			InstrumentRecorder recorder = recorders.remove(alias);
			InstrumentInfo instrument = instrumentInfos.remove(alias);
			if (recorder != null && instrument != null) {
				recorder.finish();
				// With useRecordedTime the finished file takes the last recorded event's time;
				// otherwise it takes the relay's current time.
				long renameTime = useRecordedTime ? recorder.lastEventTime : getCurrentTime();
				notifyFileCreated(fileNamer.finishTempFile(instrument, recorder.file, renameTime));
			}
		}
	}

	private void notifyFileCreated(File file) {
		if (fileListener != null) {
			fileListener.fileConsumer.accept(file);
		}
	}

	@Override
	public void onInstrumentRemoved(String alias) {
		super.onInstrumentRemoved(alias);
		synchronized (recorders) {
			stopRecording(alias);
			// Also drops any pause, so a removed instrument is not resumed on restore.
			pausedInstruments.remove(alias);
		}
	}

	@Override
	public void login(LoginData loginData) {
		// A ProviderLoginData wrapper is unwrapped to read the DxFeed demo flag, and the unwrapped
		// object is still passed down.
		LoginData actualLoginData = loginData;
		if (loginData instanceof ProviderLoginData) {
			actualLoginData = ((ProviderLoginData) loginData).loginData;
		}
		if (actualLoginData instanceof DxFeedLoginData) {
			demoMode = ((DxFeedLoginData) actualLoginData).isDemo;
		}
		super.login(loginData);
	}

	@Override
	public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
		// Unknown aliases are forwarded but not recorded.
		super.onTrade(alias, price, size, tradeInfo);
		synchronized (recorders) {
			InstrumentRecorder recorder = recorders.get(alias);
			if (recorder != null) {
				recorder.onTrade2(price, size, tradeInfo);
			}
		}
	}

	@Override
	public void onDepth(String alias, boolean isBid, int price, int size) {
		super.onDepth(alias, isBid, price, size);
		synchronized (recorders) {
			InstrumentRecorder recorder = recorders.get(alias);
			if (recorder != null) {
				recorder.onDepth2(isBid, price, size);
			}
		}
	}

	@Override
	public void onConnectionLost(DisconnectionReason reason, String message) {
		synchronized (recorders) {
			// Iterates over a copy because stopRecording removes entries. With no provider
			// selector, every instrument is paused; otherwise only those of the selected source
			// provider type.
			for (Map.Entry<String, InstrumentInfo> entry : new HashMap<>(instrumentInfos).entrySet()) {
				String alias = entry.getKey();
				InstrumentInfo instrumentInfo = entry.getValue();
				ProviderType providerType = MultiplatformProvider.parseProviderType(instrumentInfo.type);
				if (stopOnConnectionLoss && (providerSelector == null || providerType == providerSelector.sourceProviderType)) {
					Log.warn("Connection lost, stopping history recoding for " + alias);
					stopRecording(alias);
					pausedInstruments.put(alias, instrumentInfo);
				}
			}
		}
		super.onConnectionLost(reason, message);
	}

	@Override
	public void onConnectionRestored() {
		synchronized (recorders) {
			// Iterates over a copy because the loop removes paused entries; each resumed
			// instrument starts a new temp file.
			for (Map.Entry<String, InstrumentInfo> entry : new HashMap<>(pausedInstruments).entrySet()) {
				String alias = entry.getKey();
				InstrumentInfo instrumentInfo = entry.getValue();
				ProviderType providerType = MultiplatformProvider.parseProviderType(instrumentInfo.type);
				if (providerSelector == null || providerType == providerSelector.sourceProviderType) {
					Log.warn("Connection restored, resuming history recoding for " + alias);
					startRecording(alias, instrumentInfo);
					pausedInstruments.remove(alias);
				}
			}
		}
		super.onConnectionRestored();
	}

	@Override
	public void onUserMessage(Object data) {
		if (data.getClass() == StopRecordingMessage.class) {
			StopRecordingMessage message = (StopRecordingMessage) data;
			synchronized (recorders) {
				InstrumentRecorder recorder = recorders.get(message.instrumentAlias);
				if (recorder != null) {
					recorder.close2();
				}
			}
		} else if (data.getClass() == ProviderSelectorMessage.class) {
			providerSelector = (ProviderSelectorMessage) data;
			super.onUserMessage(data);
		} else if (data instanceof BboUserMessage) {
			BboUserMessage message = (BboUserMessage) data;
			if ("DXFEED_BBO_EVENT.1".equals(message.type)) {
				// Decoding runs outside the lock; only aliases with a recorder are written.
				DxFeedBboEvent bbo = deserializeBbo(message.data);
				synchronized (recorders) {
					InstrumentRecorder recorder = recorders.get(bbo.alias);
					if (recorder != null) {
						recorder.onBbo(bbo);
					}
				}
			}
			super.onUserMessage(data);
		} else {
			super.onUserMessage(data);
		}
	}

	@Override
	public Object sendUserMessage(Object data) {
		// An exact class match consumes the message and returns null instead of forwarding it.
		if (data.getClass() == FileConsumerMessage.class) {
			fileListener = (FileConsumerMessage) data;
			return null;
		} else {
			return super.sendUserMessage(data);
		}
	}

	@Override
	public void close() {
		super.close();
		// Runs after the wrapped provider has closed; the keys are copied because stopRecording
		// removes them.
		synchronized (recorders) {
			for (String alias : new HashSet<>(recorders.keySet())) {
				stopRecording(alias);
			}
		}
	}
}

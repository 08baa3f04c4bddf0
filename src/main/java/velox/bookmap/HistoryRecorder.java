/*
 * Relays market data to the next layer unchanged while recording it, per instrument, into a
 * temporary history file, and merges events before writing them. Each instrument gets an
 * InstrumentRecorder that holds the writer, a copy of the order book, a pending trade being built
 * up, and per-side maps and FIFO queues of depth levels not yet written. Trade, depth and BBO
 * callbacks first write buffered entries that have aged out, then handle the new event. Buffers
 * are written when they age out (100 ms for trades, 1 s for depth), when the best price moves, or
 * when a side's worst price changes. Adding or removing an instrument, losing or restoring the
 * connection, and close start or stop recorders, commit the temp file and report each created or
 * committed file to an optional FileListener. The shared maps are touched only under the recorders
 * lock.
 */
package velox.bookmap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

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

public final class HistoryRecorder extends Layer1ApiRelay implements Layer1ApiListener, Layer1ApiProvider {
  /**
   * A pending trade series is written once its first trade is older than this, checked on each
   * later event for the same instrument.
   */
  private static final long tradeDelayNanos = TimeUnit.MILLISECONDS.toNanos(100);
  /**
   * A buffered depth level is written once it has been queued longer than this; e.g. queued at 5.0
   * s, it goes out on the first event after 6.0 s.
   */
  private static final long queueDelayNanos = TimeUnit.MILLISECONDS.toNanos(1000);

  /**
   * User message asking that one instrument's writer be flushed; onUserMessage consumes it and
   * does not pass it on.
   */
  public static class FlushRequest {
    private String symbol;

    public FlushRequest() {
    }

    public FlushRequest(String symbol) {
      this.symbol = symbol;
    }
  }

  /**
   * Per-instrument buffering state; the outer class reads and writes every field under the
   * recorders lock.
   */
  final class InstrumentRecorder {
    HeaderType writer;
    final FileSettings fileSettings;
    String alias;
    File file;
    OrderBook orderBook = new OrderBook();
    double pendingPrice = Double.NaN; // price of the pending trade
    int pendingSize = 0; // accumulated size of the pending trade
    boolean pendingIsBidAggressor; // side of the pending trade
    long pendingTime = 0; // timestamp of the first trade in this series
    private int reservedCount = 0;
    private long reservedTime = 0;
    long lastEventTime;
    /**
     * Maps each price to its latest size not yet written. A price is in this map exactly when it
     * is in the matching queue: it is queued only when put adds a new key, and removeOldest takes
     * it out of both.
     */
    HashMap<Integer, Integer> bidSizes = new HashMap<>();
    HashMap<Integer, Integer> askSizes = new HashMap<>();
    /**
     * Prices in the order they were first buffered, each with the time it entered; later size
     * changes at that price update only the map, so the queue entry keeps its first time.
     */
    Queue<ImmutablePair<Long, Integer>> bidQueue = new ArrayDeque<>();
    Queue<ImmutablePair<Long, Integer>> askQueue = new ArrayDeque<>();

    /**
     * Opens the writer on the temp file at the given time; an IOException aborts construction as
     * an unchecked exception.
     */
    public InstrumentRecorder(String symbol, File file, long time, String relayName) {
      alias = symbol;
      this.file = file;
      fileSettings = new FileSettings();
      try {
        writer = new HeaderType(new BinaryTradeFormat(), true, false);
        writer.open(time, file, null, fileSettings, relayName);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Writes the whole series as one trade stamped with the given time, not with pendingTime, then
     * resets so the next trade starts a new series. Does nothing when no size is pending.
     */
    void flushPendingTrade(long l) {
      if (pendingSize > 0) {
        writeTrade(l, pendingPrice, pendingSize, new TradeInfo(false, pendingIsBidAggressor));
        pendingPrice = Double.NaN;
        pendingSize = 0;
        pendingTime = 0;
      }
    }

    /**
     * Writes every buffered level on one side in queue order, whatever its age.
     */
    void drainQueue(boolean isBid) {
      Queue<ImmutablePair<Long, Integer>> queue = isBid ? bidQueue : askQueue;
      while (!queue.isEmpty()) {
        removeOldest(isBid);
      }
    }

    /**
     * Empties both depth buffers, then writes the pending trade, all stamped with lastEventTime.
     */
    void flushAll() {
      drainQueue(true);
      drainQueue(false);
      flushPendingTrade(lastEventTime);
    }

    // Writes depth levels older than the queue delay and a pending trade older than the trade delay
    void expireOldEntries() {
      expireQueue(true);
      expireQueue(false);
      // Example: pendingTime 1_000_000_000 ns and now 1_150_000_000 ns give 1_100_000_000 < now,
      // so the series is written.
      if (pendingSize > 0 && pendingTime + tradeDelayNanos < outerRecorder().getCurrentTime()) {
        flushPendingTrade(lastEventTime);
      }
    }

    /**
     * The queue is ordered by entry time, so stopping at the first young entry leaves only younger
     * ones behind.
     */
    private void expireQueue(boolean isBid) {
      Queue<ImmutablePair<Long, Integer>> queue = isBid ? bidQueue : askQueue;
      while (!queue.isEmpty()) {
        ImmutablePair<Long, Integer> oldest = queue.peek();
        if (oldest.left + queueDelayNanos < HistoryRecorder.this.getCurrentTime()) {
          removeOldest(isBid);
        } else {
          break;
        }
      }
    }

    /**
     * Writes the latest buffered size for the oldest price, stamped with lastEventTime rather than
     * the time it was queued.
     */
    private void removeOldest(boolean isBid) {
      Queue<ImmutablePair<Long, Integer>> queue = isBid ? bidQueue : askQueue;
      HashMap<Integer, Integer> map = isBid ? bidSizes : askSizes;
      int price = queue.poll().right;
      int size = map.remove(price);
      writer.writeDepth(lastEventTime, alias, isBid, price, size);
    }

    public final void writeTrade(long time, double price, int size, TradeInfo info) {
      writer.writeTrade(time, alias, price, size, info);
    }

    private HistoryRecorder outerRecorder() {
      return HistoryRecorder.this;
    }
  }

  /**
   * Registered through sendUserMessage; its consumer receives each temp file when it is created
   * and each committed file when recording stops.
   */
  public static class FileListener {
    public FileListener(Consumer<File> listener) {
      super();
      this.listener = listener;
    }
    public final Consumer<File> listener;
  }

  private final HashMap<String, InstrumentInfo> activeInstruments = new HashMap<>();
  private final HashMap<String, InstrumentInfo> pausedInstruments = new HashMap<>();
  private final HashMap<String, InstrumentRecorder> recorders = new HashMap<>();
  private final Map<String, String> sizeMultipliers = new HashMap<>();
  private InstrumentContext settings = null;
  private boolean isDemo;
  private final HistoricalDataLibrary fileFactory;
  private final int maxDepth;
  private final boolean useLastEventTime;
  private final boolean recordingEnabled;

  private FileListener fileListener;

  private HistoryRecorder(Layer1ApiProvider provider, HistoricalDataLibrary fileFactory,
      int maxDepth, boolean useLastEventTime, boolean recordingEnabled) {
    super(provider);
    this.fileFactory = fileFactory;
    this.maxDepth = maxDepth;
    this.useLastEventTime = useLastEventTime;
    this.recordingEnabled = true;
  }

  public HistoryRecorder(Layer1ApiProvider provider, HistoricalDataLibrary fileFactory, int maxDepth, boolean useLastEventTime) {
    this(provider, fileFactory, maxDepth, useLastEventTime, true);
  }

  @Override
  public final void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
    super.onInstrumentAdded(alias, instrumentInfo);
    // Instruments whose pips is NaN get no recorder, so their later trades and depth are only
    // relayed.
    if (Double.isNaN(instrumentInfo.pips)) {
      Log.info("Not recording instrument with pips=NaN " + alias);
      return;
    }
    synchronized (recorders) {
      startRecording(alias, instrumentInfo);
    }
  }

  /**
   * Callers hold the recorders lock. Adding an alias that is already active first stops it and
   * commits its file, so each alias has at most one open recorder.
   */
  private void startRecording(String alias, InstrumentInfo instrumentInfo) {
    InstrumentInfo prev;
    if ((prev = activeInstruments.get(alias)) != null) {
      stopRecording(alias);
    }
    // The alias is marked active even when recording is skipped below, so a later stop or
    // connection loss still sees it.
    activeInstruments.put(alias, instrumentInfo);
    sizeMultipliers.put(alias, instrumentInfo.sizeMultiplier + "");
    ProviderType providerType = MultiplatformProvider.parseProviderType(instrumentInfo.type);
    boolean isDxLive = providerType.isDxFeedLive() && isDemo;
    // No file is written for a dxFeed live feed under a demo login, or for the DXDEMO type.
    if (!isDxLive && providerType != ProviderType.DXDEMO) {
      File file = fileFactory.createTempFile(instrumentInfo, sizeMultipliers.get(alias), getCurrentTime(), maxDepth);
      notifyFileCreated(file);
      InstrumentRecorder recorder = new InstrumentRecorder(alias, file, getCurrentTime(), getSource());
      recorders.put(alias, recorder);
      long pipsForAlias = getCurrentTime();
      recorder.writer.writeInstrumentAdded(pipsForAlias, recorder.alias, instrumentInfo);
    }
  }

  /**
   * Finishes the writer, then commits the temp file with an end time of the last recorded event
   * or, when useLastEventTime is false, the current time. If either the recorder or the info is
   * missing, nothing is written.
   */
  private void stopRecording(String alias) {
    synchronized (recorders) {
      InstrumentRecorder recorder = recorders.remove(alias);
      InstrumentInfo instrumentInfo = activeInstruments.remove(alias);
      if (recorder == null || instrumentInfo == null) {
        return;
      }
      try {
        recorder.writer.finish(recorder.writer.output, recorder.fileSettings);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
      long timeTo = useLastEventTime ? recorder.lastEventTime : getCurrentTime();
      File file = fileFactory.commitTempFile(instrumentInfo, recorder.file, timeTo);
      notifyFileCreated(file);
    }
  }

  private void notifyFileCreated(File file) {
    if (fileListener != null) {
      fileListener.listener.accept(file);
    }
  }

  @Override
  public final void onInstrumentRemoved(String alias) {
    super.onInstrumentRemoved(alias);
    synchronized (recorders) {
      stopRecording(alias);
      // Also drops the alias from the paused set, so a later connection restore will not restart
      // it.
      pausedInstruments.remove(alias);
    }
  }

  @Override
  public final void login(LoginData loginData) {
    LoginData data = loginData;
    // The credentials wrapper is unwrapped only to read the demo flag, and the original object is
    // still passed on. The flag affects only recorders started after this call.
    if (loginData instanceof CredentialsLoginData) {
      data = ((CredentialsLoginData) data).wrapped;
    }
    if (data instanceof DxFeedLoginData) {
      isDemo = ((DxFeedLoginData) data).isDemo;
    }
    super.login(loginData);
  }

  @Override
  public final void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
    super.onTrade(alias, price, size, tradeInfo);
    synchronized (recorders) {
      final InstrumentRecorder recorder;
      if ((recorder = recorders.get(alias)) == null) {
        return;
      }
      {
        // Aged buffers are written before lastEventTime is updated below, so they carry the
        // previous event's time.
        recorder.expireOldEntries();
        long newTime = recorder.outerRecorder().getCurrentTime();
        recorder.lastEventTime = newTime;
        // OTC trades skip merging and are written at once, leaving any pending series untouched.
        if (tradeInfo.isOtc) {
          recorder.writeTrade(newTime, price, size, tradeInfo);
          return;
        }
        // A new price or aggressor side ends the series. The first trade always takes this branch
        // because NaN never equals a price. E.g. 10 at 100.0, then 5 at 100.0 on the same side,
        // gives one pending trade of 15.
        if (recorder.pendingPrice != price || recorder.pendingIsBidAggressor != tradeInfo.isBidAggressor) {
          recorder.flushPendingTrade(newTime);
          recorder.pendingPrice = price;
          recorder.pendingSize = size;
          recorder.pendingIsBidAggressor = tradeInfo.isBidAggressor;
          recorder.pendingTime = newTime;
        } else {
          recorder.pendingSize += size;
        }
      }
    }
  }

  @Override
  public final void onDepth(String alias, boolean isBid, int price, int size) {
    super.onDepth(alias, isBid, price, size);
    synchronized (recorders) {
      final InstrumentRecorder recorder;
      if ((recorder = recorders.get(alias)) == null) {
        return;
      }
      {
        recorder.expireOldEntries();
        long currentTime;
        {
          // The worst price is read before the update so that a change in this side's depth can be
          // detected below.
          long worstPrice;
          if (isBid) {
            worstPrice = recorder.orderBook.getWorstBidPriceOrNone();
            long oldPrice = recorder.orderBook.getBestBidPriceOrNone();
            recorder.orderBook.onUpdate(isBid, price, size);
            final long newPrice;
            if ((newPrice = recorder.orderBook.getBestBidPriceOrNone()) != oldPrice) {
              // A move in the best price writes everything buffered, stamped with the previous
              // event time, since lastEventTime is updated only after this.
              recorder.flushAll();
            }
          } else {
            worstPrice = recorder.orderBook.getWorstAskPriceOrNone();
            long oldPrice = recorder.orderBook.getBestAskPriceOrNone();
            recorder.orderBook.onUpdate(isBid, price, size);
            final long newPrice;
            if ((newPrice = recorder.orderBook.getBestAskPriceOrNone()) != oldPrice) {
              recorder.flushAll();
            }
          }
          currentTime = recorder.outerRecorder().getCurrentTime();
          recorder.lastEventTime = currentTime;
          final Integer existingSize;
          // Only a price not yet buffered joins the queue; one already buffered keeps its original
          // queue time, so repeated updates within the delay merge into one write of the latest
          // size.
          if ((existingSize = (isBid ? recorder.bidSizes : recorder.askSizes).put(price, size)) == null) {
            Queue<ImmutablePair<Long, Integer>> queue;
            (queue = isBid ? recorder.bidQueue : recorder.askQueue)
                .add(new ImmutablePair<>(currentTime, price));
          }
          final long newWorstPrice = (isBid ? recorder.orderBook.getWorstBidPriceOrNone()
              : recorder.orderBook.getWorstAskPriceOrNone());
          // A change in this side's worst price writes all of that side's buffered levels at once.
          if (worstPrice != newWorstPrice) {
            recorder.drainQueue(isBid);
          }
        }
      }
    }
  }

  @Override
  public final void onConnectionLost(DisconnectionReason disconnectionReason, String string) {
    synchronized (recorders) {
      // Iterates over a copy because stopRecording removes entries from activeInstruments.
      for (Map.Entry<String, InstrumentInfo> entry : new HashMap<>(activeInstruments).entrySet()) {
        String symbol = entry.getKey();
        InstrumentInfo info = entry.getValue();
        ProviderType type = MultiplatformProvider.parseProviderType(info.type);
        // Only pausable provider types are stopped and parked in pausedInstruments for restart;
        // others keep recording.
        if (recordingEnabled && type == ProviderTypeConstants.PAUSABLE) {
          Log.warn("Connection lost, stopping history recoding for " + symbol);
          stopRecording(symbol);
          pausedInstruments.put(symbol, info);
        }
      }
    }
    super.onConnectionLost(disconnectionReason, string);
  }

  @Override
  public final void onConnectionRestored() {
    synchronized (recorders) {
      // Copied again, since entries are removed while iterating; each restart opens a fresh temp
      // file.
      for (Map.Entry<String, InstrumentInfo> entry : new HashMap<>(pausedInstruments).entrySet()) {
        String symbol = entry.getKey();
        InstrumentInfo info = entry.getValue();
        ProviderType type = MultiplatformProvider.parseProviderType(info.type);
        if (type == ProviderTypeConstants.PAUSABLE) {
          Log.warn("Connection restored, resuming history recoding for " + symbol);
          startRecording(symbol, info);
          pausedInstruments.remove(symbol);
        }
      }
    }
    super.onConnectionRestored();
  }

  @Override
  public final void onUserMessage(Object data) {
    // Exact class match; a FlushRequest is handled here and not relayed downstream.
    if (data.getClass() == FlushRequest.class) {
      FlushRequest request = (FlushRequest) data;
      synchronized (recorders) {
        final InstrumentRecorder recorder;
        if ((recorder = recorders.get(request.symbol)) == null) {
          return;
        }
        {
          // The recorder's own depth and trade buffers are left as they are; only the writer is
          // flushed.
          recorder.writer.flush();
        }
      }
      return;
    }
    if (data.getClass() == InstrumentContext.class) {
      settings = (InstrumentContext) data;
      super.onUserMessage(data);
      return;
    }
    if (data instanceof RawPayload) {
      RawPayload payload = (RawPayload) data;
      // BBO events for a recorded alias are written as a user message after re-serializing; every
      // RawPayload is still relayed below.
      if ("DXFEED_BBO_EVENT.1".equals(payload.alias)) {
        DxFeedBboEvent event = (DxFeedBboEvent) SerializationUtils.deserialize(payload.data);
        synchronized (recorders) {
          final InstrumentRecorder recorder;
          if ((recorder = recorders.get(event.alias)) != null) {
            {
              recorder.expireOldEntries();
              long currentTime = recorder.outerRecorder().getCurrentTime();
              recorder.lastEventTime = currentTime;
              recorder.writer.writeUserMessage(currentTime, "DXFEED_BBO_EVENT.1", SerializationUtils.serialize(event));
            }
          }
        }
      }
    }
    super.onUserMessage(data);
  }

  @Override
  public final Object sendUserMessage(Object data) {
    // Registering a listener replaces any earlier one and is not relayed.
    if (data.getClass() == FileListener.class) {
      fileListener = (FileListener) data;
      return null;
    }
    return super.sendUserMessage(data);
  }

  @Override
  public final void close() {
    // The relay closes first, then every open recorder is committed; the keys are copied because
    // stopRecording removes entries from recorders.
    super.close();
    synchronized (recorders) {
      Set<String> keys = new HashSet<>(recorders.keySet());
      for (String key : keys) {
        stopRecording(key);
      }
    }
  }
}

/*
 * Replays any number of recorded files as one provider, merging their records in time order on a
 * background thread. Readers wait in activeReaders, a set sorted by the time of their next record.
 * The thread repeatedly takes the earliest reader, advances currentTime to its timestamp,
 * processes one record and puts the reader back unless it is exhausted. Decoded events come back
 * through the DepthCallback methods and go to the registered listeners, or to redirectListener
 * while an orders file is preloaded. Pausing or suspending ends the thread, restartReader later
 * starts a new one, and notifyReaders decides whether listeners are reset when a thread ends.
 */
package velox.bookmap;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.JOptionPane;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.Layer1ApiListener;
import velox.api.layer1.Layer1ApiMboDataListener;
import velox.api.layer1.Layer1ApiTradingListener;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.BalanceInfo;
import velox.api.layer1.data.DisconnectionReason;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeaturesBuilder;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.LoginFailedReason;
import velox.api.layer1.data.MarketMode;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.data.SystemTextMessageType;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.messages.CurrentTimeUserMessage;
import velox.api.layer1.messages.Layer1ApiUserMessageAddStrategyUpdateGenerator;

/**
 * Replays recorded files, handing out their records in time order.
 */
public class ReplayProvider extends UniqueListenerList<ReplayListener> implements ReplayProviderApi, ReplayAdminApi, DepthCallback {

    /**
     * Spacing of the time ticks: 50 ms, that is 50,000,000 ns.
     */
    public static final long TIME_WINDOW_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    protected Thread readerThread;

    private String source;

    private Map<String, DataFileInfo> fileInfos = new HashMap<>();

    private Map<String, OrdersReader> readers = new HashMap<>();

    // Whether listeners are reset when the reader thread finishes
    private volatile boolean notifyReaders = true;

    /**
     * Current replay time
     */
    private volatile long currentTime;

    private volatile boolean keepRunning = true;

    private volatile boolean paused = false;

    private volatile boolean suspended = false;

    /**
     * Readers that still hold records, ordered by compareTo so that pollFirst gives the earliest
     * next record. Guarded by its own monitor, which the reader thread shares with the methods
     * that open and close readers.
     */
    private TreeSet<OrdersReader> activeReaders = new TreeSet<OrdersReader>();

    /**
     * Every reader opened through openReader, keyed by file, including readers never placed in
     * activeReaders. Used to close a file's reader when the file is reopened or passed to
     * closeReader.
     */
    private final Map<File, OrdersFileReader> openFiles = new ConcurrentHashMap<>();

    /**
     * Incremented for each opened reader and passed to the decoder as a ":n" suffix; for example,
     * the third reader gets ":3".
     */
    private long readerCounter = 0;

    private final HashMap<String, InstrumentInfo> instruments = new HashMap<String, InstrumentInfo>();

    /**
     * Earliest start time across readers opened with canOpenOrders, or null before there are any;
     * addUnique clamps currentTime up to it.
     */
    private Long minTime = null;

    private Object pauseLock = new Object();

    /**
     * While this is non-null, decoded events go to this listener alone instead of the registered
     * ones; it is set only during openOrdersFileAt.
     */
    private volatile Layer1ApiListener redirectListener = null;

    /**
     * Receives any exception that escapes the reader thread, including the timestamp-order error
     * thrown by advanceTimeChecked.
     */
    private Consumer<Exception> errorHandler;

    public ReplayProvider(Consumer<Exception> errorHandler) {
        this.errorHandler = errorHandler;
        // The thread is only created here; startReading starts it.
        readerThread = createReaderThread();
    }

    private Thread createReaderThread() {
        return ThreadUtils.createThread(() -> {

            // The loop condition is checked between records. Setting paused or suspended, or
            // clearing keepRunning, lets the current record finish and then ends the thread
            // normally.
            try {
                // An EOFException means no new records are available
                try {
                    // Processing records of all readers in time order
                    while (keepRunning && !suspended && !paused) {
                        OrdersReader r = null;

                        // Readers whose next time is null are dropped here instead of being
                        // returned to the set.
                        synchronized (activeReaders) {
                            do {
                                r = activeReaders.pollFirst();
                            } while (r != null && r.getLastTime() == null);
                        }

                        // An empty set ends the thread through the EOFException handler, which
                        // only logs. Otherwise time is advanced before the record is processed, so
                        // listeners see the record's time as current. A time earlier than
                        // currentTime throws and ends the thread.
                        if (r == null) {
                            // No more files left
                            throw new EOFException();
                        }

                        // Updating current time
                        this.advanceTo(r.getLastTime());
                        // Processing next record
                        r.processNextRecord();

                        // Re-adding after processing puts the reader back at the position of its
                        // new next time. An exhausted reader is closed instead, and so leaves the
                        // rotation.
                        synchronized (activeReaders) {
                            // Returning back
                            if (r.getLastTime() != null) {
                                activeReaders.add(r);
                            } else {
                                // Closing - all records were read from file
                                try {
                                    r.close();
                                } catch (IOException e) {
                                    Log.warn("Error when removing reading file", e);
                                }
                            }
                        }
                    }
                } catch (EOFException e) {
                    Log.info("file end");
                } catch (IOException e) {
                    Log.error("Unexpected IO exception", e);
                } catch (NullPointerException e) {
                    // Only a NullPointerException whose message is "Inflater has been closed" is
                    // treated as a normal stop; any other is rethrown and reaches errorHandler.
                    String message = e.getMessage();
                    if ("Inflater has been closed".equals(message)) {
                        Log.info("Inflater closed");
                    } else {
                        throw e;
                    }
                } finally {
                    Log.info("Reading thread finished");
                    // restartReader and requestStop clear notifyReaders before a stop, so a pause
                    // or a stop request does not reset the listeners. A run that ends with the
                    // flag set resets every ReplayListener.
                    if (notifyReaders) {
                        for (ReplayListener l : listeners) {
                            l.onReset();
                        }
                    }
                }
            } catch (Exception e) {
                errorHandler.accept(e);
            }
        }, "Replay reader thread");
    }

    protected void advanceTo(long nextReadTime) {
        advanceTimeChecked(nextReadTime, false);
    }

    /**
     * Moving backwards throws unless allowPast is true, in which case the time is left unchanged.
     * Moving forward with a time already set, the helper gets the span from currentTime to
     * newTimestamp and the 50 ms window. For each timestamp it passes back, currentTime is set to
     * it and a CurrentTimeUserMessage is sent. currentTime then ends at newTimestamp. When
     * currentTime is 0, no ticks are sent.
     */
    private void advanceTimeChecked(long newTimestamp, boolean allowPast) {
        if (currentTime > newTimestamp) {
            if (!allowPast) {
                throw new RuntimeException("Timestamps order invalid: " + currentTime + " > " + newTimestamp);
            }
        } else {
            if (currentTime != 0) {
                CurrentTimeEventGenerator.forEachAlignedTimestamp(currentTime, newTimestamp, TIME_WINDOW_NANOS,
                        t -> {
                            currentTime = t;
                            this.onUserMessage(new CurrentTimeUserMessage(t));
                        });
            }
            currentTime = newTimestamp;
        }
    }

    @Override
    public void startReading() {
        // Starts the thread created in the constructor, and only when neither paused nor
        // suspended. Thread.start throws IllegalThreadStateException on a thread that was already
        // started.
        if (!paused && !suspended) {
            readerThread.start();
        }
    }

    @Override
    public void subscribe(SubscribeInfo info) {
        throw new IllegalStateException("Not supported in replay");
    }

    @Override
    public void unsubscribe(String alias) {
        throw new IllegalStateException("Not supported in replay");
    }

    @Override
    public String formatPrice(String alias, double price) {
        InstrumentInfo instrumentInfo = instruments.get(alias);
        if (instrumentInfo == null) {
            throw new RuntimeException("Can't format price: unknown instrument");
        }
        // The price step as an integer scale: pips 0.25 gives 4, and pips 0.01 gives 100.
        int pipScale = (int) Math.round(1d / instrumentInfo.pips);
        return PriceFormatter.format(SymbolsMapper.getInstance().getPriceFormat(instrumentInfo), price, pipScale);
    }

    @Override
    public void sendOrder(OrderSendParameters orderSendParameters) {
        throw new IllegalStateException("Not supported in replay");
    }

    @Override
    public void updateOrder(OrderUpdateParameters orderUpdateParameters) {
        throw new IllegalStateException("Not supported in replay");
    }

    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        return new Layer1ApiProviderSupportedFeaturesBuilder().build();
    }

    @Override
    public void login(LoginData loginData) {
        throw new IllegalStateException("Not supported in replay");
    }

    @Override
    public long getCurrentTime() {
        return currentTime;
    }

    @Override
    public String getSource() {
        return source;
    }

    /**
     * This feature is used to synchronize work with orders processing thread
     */
    @Override
    public Object sendUserMessage(Object data) {
        // A true flag suspends, then counts the latch down only after setSuspended returns.
        // setSuspended waits until the reader thread has ended, so the waiting side knows no
        // record is being processed. A false flag resumes and starts a new thread, and the latch
        // is not touched.
        if (data instanceof LatchedFlag) {
            LatchedFlag flag = (LatchedFlag) data;
            Log.info("Reader: " + (flag.flag ? "pause" : "resume") + "");
            setSuspended(flag.flag);
            // Signalling that the reader thread was suspended
            if (flag.flag) {
                flag.latch.countDown();
            }
            return null;
        } else if (data instanceof Layer1ApiUserMessageAddStrategyUpdateGenerator) {
            // Strategy update generator messages are accepted and ignored.
            return null;
        } else if (data instanceof MultiplatformProvider.AliasRequest) {
            // Looks up the instrument added under the alias and maps its type string to a
            // ProviderType. A type that parseProviderType rejects gives UNKNOWN.
            String id = ((MultiplatformProvider.AliasRequest) data).alias;
            InstrumentInfo info = instruments.get(id);
            String otype = info.type;
            try {
                return MultiplatformProvider.parseProviderType(otype);
            } catch (Exception e) {
                return ProviderType.UNKNOWN;
            }
        } else {
            throw new RuntimeException("User message {" + data + "} was not handled before reaching the provider");
        }
    }

    @Override
    public void close() {
        // The running thread sees the flag after its current record and exits. The remaining
        // readers are closed only after the join, so none is closed in the middle of a record. The
        // first close that fails throws and leaves the rest in the set.
        keepRunning = false;
        try {
            readerThread.join();
        } catch (InterruptedException e) {
            throw new RuntimeException("Failed to wait for thread to die", e);
        }
        synchronized (activeReaders) {
            activeReaders.forEach(r -> {
                try {
                    r.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            activeReaders.clear();
        }
    }

    /**
     * Requests the reader thread to stop without resetting listeners
     */
    public void requestStop() {
        // The flag is cleared even if the thread is not running. A later thread end therefore also
        // skips the reset until notifyReaders is set again, for example by resumeReading.
        notifyReaders = false;
        if (readerThread.isAlive()) {
            // Trying to signal thread to stop
            keepRunning = false;
        }
    }

    public void setPaused(boolean newValue) {
        if (paused != newValue) {
            paused = newValue;
            restartReader();
        }
    }

    /**
     * Polls every 10 ms while paused or suspended and while the thread is still alive, that is,
     * until the stop request has taken effect. Returns at once if neither flag is set.
     */
    public void waitUntilIdle() {
        while (readerThread != null
                && (suspended || paused)
                && readerThread.isAlive()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Waits for the reader thread to stop and starts a new one if reading may go on
     */
    private void restartReader() {
        // Resetting flag to prevent notification about files close
        notifyReaders = false;
        // Clearing notifyReaders first keeps the ending thread from resetting listeners. When
        // pausing or suspending, this call waits for the old thread to end; when the last flag is
        // cleared, it returns at once.
        waitUntilIdle();
        // A new thread is started only if nothing still holds reading back. That thread resets the
        // listeners if it later ends with the files exhausted.
        if (keepRunning && !suspended && !paused) {
            // We should notify readers that reading would continue now
            notifyReaders = true;
            readerThread = createReaderThread();
            readerThread.start();
            notifyReaders = true;
        }
    }

    public void setSuspended(boolean newValue) {
        // pauseLock makes the check, the change and the restart one step for concurrent callers of
        // setSuspended; setPaused does not take this lock.
        synchronized (pauseLock) {
            if (suspended != newValue) {
                suspended = newValue;
                restartReader();
            }
        }
    }

    public void resumeReading() {
        notifyReaders = true;
        // A new thread is made only when the old one has ended. keepRunning is set before start,
        // so the new thread's loop condition sees it.
        if (!readerThread.isAlive()) {
            readerThread = createReaderThread();
            keepRunning = true;
            readerThread.start();
        }
    }

    @Override
    public void addUnique(ReplayListener listener) {
        super.addUnique(listener);
        // Clamps the time up to the earliest known start; for example, currentTime 0 and minTime
        // 900 give 900. It then advances to that same time, which cannot go backwards, and sends
        // the source name to every listener as a text event.
        if (minTime != null) {
            currentTime = Math.max(currentTime, minTime);
        }
        advanceTo(currentTime);
        for (ReplayListener l : listeners) {
            l.onTextEvent(source);
        }
    }

    @Override
    public OrdersReader openReader(File orderFile, ReadOptions sr, boolean canOpenOrders,
                                   ReadOptions2 readOptions2) throws IOException,
            RecordingException {
        // Reopening a file first closes and forgets its earlier reader.
        if (openFiles.containsKey(orderFile)) {
            closeReader(orderFile);
        }
        readerCounter++;
        OrdersReader ordersReader = FileDecoderFactory.open(this,
                orderFile,
                sr,
                ":" + readerCounter,
                readOptions2);
        // The factory result must be an OrdersFileReader, or this cast throws ClassCastException.
        openFiles.put(orderFile, (OrdersFileReader) ordersReader);
        // Without canOpenOrders the reader is tracked only in openFiles. It is not scheduled, does
        // not change source or minTime, and is not recorded in fileInfos or readers, so the caller
        // drives it.
        if (canOpenOrders) {
            synchronized (activeReaders) {
                if (ordersReader.getLastTime() != null) {
                    activeReaders.add(ordersReader);
                }
            }
            if (ordersReader.getSourceName() != null &&
                    ordersReader.getSourceTime() != null) {
                // The start time is the earlier of the source time and the first record's time:
                // source 1000 and first record 900 give 900, and a previous minTime of 950 then
                // becomes 900. The last such reader opened sets source.
                Long t;
                if (ordersReader.getLastTime() == null) {
                    t = ordersReader.getSourceTime();
                } else {
                    t = Math.min(ordersReader.getSourceTime(), ordersReader.getLastTime());
                }
                source = ordersReader.getSourceName();
                minTime = minTime == null ? t : Math.min(t, minTime);
            }
            synchronized (fileInfos) {
                fileInfos.put(orderFile.getAbsolutePath(), new DataFileInfo(orderFile, sr, readerCounter));
                readers.put(orderFile.getAbsolutePath(), ordersReader);
            }
        }
        return ordersReader;
    }

    public void closeReader(File orderFile) {
        if (orderFile == null) {
            return;
        }
        // Null files and files with no open reader are ignored.
        OrdersFileReader ordersReader = openFiles.get(orderFile);
        if (ordersReader != null) {
            openFiles.remove(orderFile);
            // The reader is removed and closed under the activeReaders lock, the same lock the
            // reader thread holds while polling and re-adding.
            synchronized (activeReaders) {
                activeReaders.remove(ordersReader);
                try {
                    ordersReader.close();
                } catch (IOException e) {
                    Log.warn("Error when removing reading file", e);
                }
            }
            synchronized (fileInfos) {
                fileInfos.remove(orderFile.getAbsolutePath());
                readers.remove(orderFile.getAbsolutePath());
            }
        }
    }

    public void openOrdersFile(boolean canOpenOrders, File customOrdersFile,
                               ReadOptions sr, Layer1ApiListener redirectListener) {
        // Preloads up to the current replay time.
        openOrdersFileAt(canOpenOrders, currentTime, customOrdersFile, sr, redirectListener);
    }

    public String openOrdersFileAt(boolean canOpenOrders, long newTime,
                                    File customOrdersFile, ReadOptions sr,
                                    Layer1ApiListener redirectListener) {
        // While the file is preloaded below, every decoded event goes to redirectListener. The
        // finally block restores normal delivery, even on failure.
        this.redirectListener = redirectListener;

        try {
            ReadOptions2 readOptions2 = new ReadOptions2();
            readOptions2.setLoadAll(true);
            // Opened without canOpenOrders, so the reader is not in activeReaders and the reader
            // thread cannot take it while it is preloaded here on the caller's thread.
            OrdersReader reader = this.openReader(customOrdersFile, sr, false, readOptions2);
            Long prevTime = null;
            // Processes every record timed at or before newTime. Times must not decrease: 10, 20,
            // 15 throws at 15. The exception is caught below, logged and shown in a dialog, and
            // null is returned.
            while (reader.getLastTime() != null &&
                    reader.getLastTime() <= newTime) {
                // Making sure that all events will be sent in expected order
                if (prevTime != null && prevTime > reader.getLastTime()) {
                    throw new IllegalStateException(
                            "Incorrect orders time: " + reader.getLastTime() + " after " + prevTime +
                                    "(in nanosecons). Time should be in ascending order.");
                }
                prevTime = reader.getLastTime();
                reader.processNextRecord();
            }
            // If records remain, the reader joins the merge, so the reader thread continues from
            // the first record after newTime.
            if (canOpenOrders && reader.getLastTime() != null) {
                synchronized (activeReaders) {
                    if (reader.getLastTime() != null) {
                        activeReaders.add(reader);
                    }
                }
            }
            // A BookmapFileReader is labelled with a fixed string; other readers report their own
            // source name.
            if (reader instanceof BookmapFileReader) {
                return "source.custom orders";
            } else {
                return reader.getSourceName();

            }
        } catch (Exception e) {
            Log.error("Couldn't open orders file " + customOrdersFile, e);
            JOptionPane.showMessageDialog(null,
                    "<html>Couldn't open orders file " +
                            customOrdersFile + "<br>" +
                            "Please see log file for more details</html>",
                    "Orders file error",
                    JOptionPane.ERROR_MESSAGE);
            return null;
        } finally {
            this.redirectListener = null;
        }
    }

    /**
     * Goes straight to the trading listeners, ignoring redirectListener.
     */
    public void dispatchOrderUpdate(OrderInfoUpdate orderInfoUpdate) {
        notifyOrderUpdated(orderInfoUpdate);
    }

    public void dispatchExecution(ExecutionInfo executionInfo) {
        notifyOrderExecuted(executionInfo);
    }

    private void notifyOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
        for (Layer1ApiTradingListener l : tradingListeners) {
            l.onOrderUpdated(orderInfoUpdate);
        }
    }

    private void notifyOrderExecuted(ExecutionInfo executionInfo) {
        for (Layer1ApiTradingListener l : tradingListeners) {
            l.onOrderExecuted(executionInfo);
        }
    }

    /**
     * Each event callback below follows the same rule: while redirectListener is set, only it
     * receives the event; otherwise the matching registered listeners do.
     */
    @Override
    public void onUserMessage(Object data) {
        if (redirectListener != null) {
            redirectListener.onUserMessage(data);
        } else {
            for (Layer1ApiAdminListener l : adminListeners) {
                l.onUserMessage(data);
            }
        }
    }

    /**
     * Connection, login, instrument-lookup, balance, status, reset and text callbacks from readers
     * are ignored.
     */
    @Override
    public void onLoginFailed(LoginFailedReason reason, String description) {

    }

    @Override
    public void onLoginSuccessful() {

    }

    @Override
    public void onConnectionLost(DisconnectionReason reason, String description) {

    }

    @Override
    public void onConnectionRestored() {

    }

    @Override
    public void onSystemTextMessage(String message, SystemTextMessageType systemTextMessageType) {
        if (redirectListener != null) {
            redirectListener.onSystemTextMessage(message, systemTextMessageType);
        } else {
            for (Layer1ApiAdminListener l : adminListeners) {
                l.onSystemTextMessage(message, systemTextMessageType);
            }
        }
    }

    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        // Redirected instruments are not stored, so formatPrice and alias requests know only the
        // instruments added during normal replay.
        if (redirectListener != null) {
            redirectListener.onInstrumentAdded(alias, instrumentInfo);
        } else {
            instruments.put(alias, instrumentInfo);
            for (Layer1ApiInstrumentListener l : instrumentListeners) {
                l.onInstrumentAdded(alias, instrumentInfo);
            }
        }
    }

    @Override
    public void onInstrumentRemoved(String s) {

    }

    @Override
    public void onInstrumentNotFound(String s, String s1, String s2) {

    }

    @Override
    public void onInstrumentAlreadySubscribed(String s, String s1, String s2) {

    }

    @Override
    public void onBalance(BalanceInfo balanceInfo) {

    }

    @Override
    public void onStatus(StatusInfo statusInfo) {

    }

    @Override
    public void onReset() {

    }

    @Override
    public void onUserBytes(String systemName, byte[] data) {
        // ReplayListeners get the raw bytes, while admin listeners and a redirect target get them
        // wrapped in a BboUserMessage.
        if (redirectListener != null) {
            redirectListener.onUserMessage(new BboUserMessage(systemName, data));
        } else {
            for (ReplayListener l : listeners) {
                l.onUserBytes(systemName, data);
            }
            for (Layer1ApiAdminListener l : adminListeners) {
                l.onUserMessage(new BboUserMessage(systemName, data));
            }
        }
    }

    @Override
    public void onTextEvent(String event) {

    }

    @Override
    public void onTrade(String instrumentAlias, double price, int size, TradeInfo tradeInfo) {
        if (redirectListener != null) {
            redirectListener.onTrade(instrumentAlias, price, size, tradeInfo);
        } else {
            for (Layer1ApiDataListener l : dataListeners) {
                l.onTrade(instrumentAlias, price, size, tradeInfo);
            }
        }
    }

    @Override
    public void onDepth(String instrumentAlias, boolean isBid, int price, int size) {
        if (redirectListener != null) {
            redirectListener.onDepth(instrumentAlias, isBid, price, size);
        } else {
            for (Layer1ApiDataListener l : dataListeners) {
                l.onDepth(instrumentAlias, isBid, price, size);
            }
        }
    }

    @Override
    public void onMboSend(String instrumentAlias, String orderId, boolean isBid, int price, int size) {
        if (redirectListener != null) {
            redirectListener.onMboSend(instrumentAlias, orderId, isBid, price, size);
        } else {
            for (Layer1ApiMboDataListener l : mboDataListeners) {
                l.onMboSend(instrumentAlias, orderId, isBid, price, size);
            }
        }
    }

    @Override
    public void onMboReplace(String instrumentAlias, String orderId, int price, int size) {
        if (redirectListener != null) {
            redirectListener.onMboReplace(instrumentAlias, orderId, price, size);
        } else {
            for (Layer1ApiMboDataListener l : mboDataListeners) {
                l.onMboReplace(instrumentAlias, orderId, price, size);
            }
        }
    }

    @Override
    public void onMboCancel(String instrumentAlias, String orderId) {
        if (redirectListener != null) {
            redirectListener.onMboCancel(instrumentAlias, orderId);
        } else {
            for (Layer1ApiMboDataListener l : mboDataListeners) {
                l.onMboCancel(instrumentAlias, orderId);
            }
        }
    }

    @Override
    public void onMarketMode(String instrumentAlias, MarketMode mode) {
        if (redirectListener != null) {
            redirectListener.onMarketMode(instrumentAlias, mode);
        } else {
            for (Layer1ApiDataListener l : dataListeners) {
                l.onMarketMode(instrumentAlias, mode);
            }
        }
    }

    @Override
    public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
        if (redirectListener != null) {
            redirectListener.onOrderUpdated(orderInfoUpdate);
        } else {
            notifyOrderUpdated(orderInfoUpdate);
        }
    }

    @Override
    public void onOrderExecuted(ExecutionInfo executionInfo) {
        if (redirectListener != null) {
            redirectListener.onOrderExecuted(executionInfo);
        } else {
            notifyOrderExecuted(executionInfo);
        }
    }

}

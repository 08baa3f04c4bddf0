/*
 * Passes Layer1 market-data, order and user-message events on to the next layer and records them.
 * Market data and user data go to a binary main file, and orders go to a binary orders file, each
 * only while its recording flag is set; orders also go to a text file whenever one is open. Binary
 * record methods take the shared lock and hand their fields one at a time to enqueueMain or
 * enqueueOrders. Those write straight through once the needed writers are open and queue the
 * values otherwise. The switch methods open a writer, write its header and then enqueue null, so
 * values queued meanwhile follow the header. Closing a writer stores lastTimestamp in its
 * ReadOptions.
 */
package velox.bookmap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;

import velox.api.layer1.Layer1ApiListener;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.MarketMode;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.Layer1ApiInjectorRelay;

/**
 * Every overridden on* callback calls super first, so an event reaches the next layer before it is
 * recorded, and a recording failure, rethrown as RuntimeException, surfaces only after forwarding.
 */
public class BookmapRecorder extends Layer1ApiInjectorRelay implements Layer1ApiListener, Layer1ApiProvider {

    /**
     * One value waiting in mainQueue or ordersQueue; a null value is never queued and, when a
     * writer is open, only triggers a drain of the queue.
     */
    static class PendingEntry {
        Object value;
        /**
         * When true, writeMainEntry writes a value of a type it has no field writer for through
         * writeUserMessage; when false such a value throws IllegalArgumentException. Orders
         * entries are always created with false.
         */
        boolean strict;

        public PendingEntry(Object value, boolean strict) {
            super();
            this.strict = strict;
            this.value = value;
        }

    }

    /**
     * The two markers tell a main file from an orders file; switchMainFile asserts both have
     * MARKER_LENGTH characters, so one length fits either kind.
     */
    private static final String BINARY_MARKER = "[Bookmap L1 recorder 89414658]";
    private static final String FORMAT_MARKER = "[Bookmap L1 recorder 64279953]";
    public static final int MARKER_LENGTH = BINARY_MARKER.length();

    /**
     * Guards the writers, both queues and formatOrders; each record method holds it across all
     * fields of one event, so fields from concurrent callers never interleave inside a record.
     */
    private final Object lock = new Object();
    private RecordWriter mainWriter;
    private RecordWriter ordersWriter;
    /** Orders as Bookmap text (S, U, C, E, F records), besides the binary orders file */
    private TextRecordWriter formatWriter;
    /**
     * Order ids that already have an S record in the current text file; ids are only removed when
     * switchFormatFile clears the set.
     */
    private final Set<String> formatOrders = new HashSet<>();
    private boolean ordersRecordingEnabled;
    private boolean mainRecordingEnabled;
    /**
     * Time of the most recent recorded event, set by every binary record method outside the lock;
     * closeWriter copies it into ReadOptions as the file's last timestamp.
     */
    private long lastTimestamp = 0;
    private File mainFile;
    private File ordersFile;

    /**
     * Main-file values recorded while no main writer is open, drained in arrival order ahead of
     * the next value once one is.
     */
    private Queue<PendingEntry> mainQueue = new LinkedList<>();

    /**
     * Orders-file values recorded while either the orders writer or the main writer is missing.
     */
    private Queue<PendingEntry> ordersQueue = new LinkedList<>();

    private Consumer<Boolean> recordingStateListener;

    /**
     * Only stores the two flags; no file is opened, so events recorded before a switch wait in the
     * queues, and events arriving while a flag is off are dropped.
     */
    public BookmapRecorder(Layer1ApiProvider p, boolean recordMain, boolean recordOrders) throws IOException {
        super(p);

        Log.info("Recorder layer created, " + recordMain + " " + recordOrders);

        this.mainRecordingEnabled = recordMain;
        this.ordersRecordingEnabled = recordOrders;
    }

    public boolean isMainRecording() {
        return mainRecordingEnabled;
    }

    /**
     * Closes the current main writer, saving lastTimestamp into oldRecordReadOptions when given,
     * then opens file if non-null; a null file leaves no new writer opened. The user string goes
     * into the header, and null falls back to getSource().
     */
    public void switchMainFile(Long timestamp, File file,
            ReadOptions oldRecordReadOptions,
            ReadOptions newRecordReadOptions,
            String user) throws IOException {
        assert BINARY_MARKER.length() == MARKER_LENGTH;
        assert FORMAT_MARKER.length() == MARKER_LENGTH;

        this.mainFile = file;
        Log.info("switchRecorderToDataFile " + file);
        synchronized (lock) {
            closeWriter(mainWriter, oldRecordReadOptions);

            if (file != null) {
                OutputStream os = FileOpener.open(file, newRecordReadOptions, false, true);
                BufferedOutputStream bos = new BufferedOutputStream(os);
                mainWriter = new BinaryRecordWriter(bos);
                // The binary writer sits on a buffered file stream and is then wrapped in
                // AsyncRecordWriter; the header and every later field go through the wrapper.
                mainWriter = new AsyncRecordWriter(mainWriter);
                writeHeader(timestamp, mainWriter, BINARY_MARKER, 7, user);
                // The null value writes nothing itself but makes enqueueMain drain mainQueue, so
                // events recorded before the file opened land right after the header.
                enqueueMainNoDirect(null);
            }
        }
    }

    /**
     * Same steps as switchMainFile for the orders file, but the writer comes from
     * createRecordWriter, with the orders marker and version 0, and is not wrapped asynchronously.
     */
    private void switchOrdersFile(Long timestamp, File file,
            ReadOptions oldRecordReadOptions,
            ReadOptions newRecordReadOptions, String user) throws IOException {
        this.ordersFile = file;
        synchronized (lock) {
            // Skips closeWriter only when there is neither a writer to close nor old options to
            // save; the field is cleared so enqueueOrders queues until a new writer exists.
            if (ordersWriter != null || oldRecordReadOptions != null) {
                closeWriter(ordersWriter, oldRecordReadOptions);
                ordersWriter = null;
            }

            if (file != null) {
                ordersWriter = createRecordWriter(file, newRecordReadOptions, user);
                // Drains ordersQueue only if the main writer is also open; otherwise the queued
                // orders stay queued.
                enqueueOrders(null);
            }
        }
    }

    /**
     * Opens file and writes the orders header with a null timestamp, so the header carries
     * getCurrentTime().
     */
    public RecordWriter createRecordWriter(File file, ReadOptions readOptions, String user) throws IOException {
        OutputStream os = FileOpener.open(file, readOptions, false, true);
        BufferedOutputStream bos = new BufferedOutputStream(os);
        RecordWriter writer = new BinaryRecordWriter(bos);
        writeHeader(null, writer, FORMAT_MARKER, 0, user);
        return writer;
    }

    /**
     * Starts the text file with two directive lines; every S, U, C, E and F record from
     * recordFormatOrderUpdate and onOrderExecuted follows them.
     */
    public TextRecordWriter createFormatWriter(File file) throws IOException {
        TextRecordWriter result = new TextRecordWriter(new FileOutputStream(file));
        result.writeLine("!BOOKMAP_FORMAT_V3");
        result.writeLine("!DO_NOT_UPDATE_AFTER_EXECUTION");
        return result;
    }

    /** Starts writing orders as Bookmap text to file, or stops it (null) */
    public void switchFormatFile(File file) throws IOException {
        // Clearing formatOrders makes the first update of each order in a new file produce an S
        // record even if the old file already had one.
        synchronized (lock) {
            if (formatWriter != null) {
                formatWriter.close();
                formatWriter = null;
            }
            formatOrders.clear();
            if (file != null) {
                formatWriter = createFormatWriter(file);
            }
        }
    }

    public void closeMainWriter(ReadOptions readOptions) throws IOException {
        closeWriter(mainWriter, readOptions);
    }

    /**
     * A null writer is allowed so a first switch can still save ReadOptions; the options always
     * get the current lastTimestamp, which is that of the last event recorded anywhere.
     */
    private void closeWriter(RecordWriter writer, ReadOptions readOptions) throws IOException {
        if (writer != null) {
            writer.close();
        }
        if (readOptions != null) {
            readOptions.setLastTimestamp(lastTimestamp);
            readOptions.save();
        }
    }

    /**
     * Header layout: marker characters, int version, long timestamp (current time when null), then
     * the user string (getSource() when null).
     */
    private void writeHeader(Long timestamp, RecordWriter writer, String marker, int version, String user) throws IOException {
        writer.writeChars(marker);
        writer.writeInt(version);
        writer.writeLong(timestamp == null ? getCurrentTime() : timestamp);
        writer.writeString(user == null ? getSource() : user);
    }

    public boolean isOrdersRecording() {
        return ordersRecordingEnabled;
    }

    private void enqueueMainNoDirect(Object o) throws IOException {
        enqueueMain(o, false);
    }

    /**
     * Values must reach the file in call order, so when the writer is open the whole queue is
     * written before the new value. Once more than 100000 values are queued, the next call throws
     * IllegalStateException.
     */
    private void enqueueMain(Object o, boolean strict) throws IOException {
        assert mainQueue.size() < 1000;
        if (mainQueue.size() > 100000) {
            throw new IllegalStateException("Main recording queue size exceeded: " + mainQueue.size());
        }

        if (mainWriter != null) {
            while (!mainQueue.isEmpty()) {
                writeMainEntry(mainQueue.poll());
            }
            writeMainEntry(new PendingEntry(o, strict));
        } else {
            // A null value with no writer open is dropped; it exists only to trigger a drain.
            if (o != null) {
                mainQueue.add(new PendingEntry(o, strict));
            }
        }
    }

    /**
     * Writes one field, choosing the writer call from the value's runtime type: writeValue first,
     * then TradeInfo and Boolean, which only the main file accepts.
     */
    private void writeMainEntry(PendingEntry entry) throws IOException {
        Object o = entry.value;
        if (o == null) {
            return;
        }
        if (!writeValue(o, mainWriter)) {
            if (o instanceof TradeInfo) {
                mainWriter.writeTradeInfo((TradeInfo) o);
            } else if (o instanceof Boolean) {
                mainWriter.writeBoolean((boolean) (Boolean) o);
            } else {
                if (!entry.strict) {
                    throw new IllegalArgumentException("Recorder main: can't write " + o.getClass());
                }
                mainWriter.writeUserMessage(o);
            }
        }
    }

    /**
     * Like enqueueMain, but every entry is non-strict and draining needs both writers open, so
     * order events are held until a main file is open as well.
     */
    private void enqueueOrders(Object o) throws IOException {
        assert ordersQueue.size() < 1000;
        if (ordersQueue.size() > 100000) {
            throw new IllegalStateException("Orders recording queue size exceeded: " + ordersQueue.size());
        }

        if (ordersWriter != null && mainWriter != null) {
            while (!ordersQueue.isEmpty()) {
                writeOrdersEntry(ordersQueue.poll());
            }
            writeOrdersEntry(new PendingEntry(o, false));
        } else {
            if (o != null) {
                ordersQueue.add(new PendingEntry(o, false));
            }
        }
    }

    /**
     * Orders entries accept the writeValue types plus OrderInfoUpdate and ExecutionInfo; anything
     * else, including Boolean, throws IllegalArgumentException.
     */
    private void writeOrdersEntry(PendingEntry entry) throws IOException {
        Object o = entry.value;
        if (o == null) {
            return;
        }
        if (!writeValue(o, ordersWriter)) {
            if (o instanceof OrderInfoUpdate) {
                ordersWriter.writeOrderInfoUpdate((OrderInfoUpdate) o);
            } else if (o instanceof ExecutionInfo) {
                ordersWriter.writeExecutionInfo((ExecutionInfo) o);
            } else {
                throw new IllegalArgumentException("Recorder orders: can't write " + o.getClass());
            }
        }
    }

    /**
     * Record methods pass primitives that autobox, so the argument type picks the call: a long
     * timestamp becomes Long and goes to writeLong, an int size becomes Integer and goes to
     * writeInt, and a double price becomes Double and goes to writeDouble. Returns false for types
     * the caller must handle itself.
     */
    private boolean writeValue(Object o, RecordWriter writer) throws IOException {
        if (o instanceof Short) {
            writer.writeShort((short) o);
        } else if (o instanceof Integer) {
            writer.writeInt((int) o);
        } else if (o instanceof Long) {
            writer.writeLong((long) o);
        } else if (o instanceof String) {
            writer.writeString((String) o);
        } else if (o instanceof InstrumentInfo) {
            writer.writeInstrumentInfo((InstrumentInfo) o);
        } else if (o instanceof Double) {
            writer.writeDouble((double) (Double) o);
        } else if (o instanceof byte[]) {
            mainWriter.writeByteArray((byte[]) o);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        super.onInstrumentAdded(alias, instrumentInfo);
        if (mainRecordingEnabled) {
            recordInstrumentAdded(getCurrentTime(), alias, instrumentInfo);
        }
    }

    /**
     * Record layout: event code, timestamp, alias, InstrumentInfo. The same
     * code-then-timestamp-then-alias prefix starts every market-data record below.
     */
    public void recordInstrumentAdded(long timestamp, String alias,
            InstrumentInfo instrumentInfo) {
        lastTimestamp = timestamp;
        try {
            synchronized (lock) {
                enqueueMainNoDirect(EventType2.INSTRUMENT_ADDED.code);
                enqueueMainNoDirect(timestamp);
                enqueueMainNoDirect(alias);
                enqueueMainNoDirect(instrumentInfo);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onInstrumentNotFound(String symbol, String exchange, String type) {
        super.onInstrumentNotFound(symbol, exchange, type);
    }

    @Override
    public void onInstrumentAlreadySubscribed(String symbol, String exchange, String type) {
        super.onInstrumentAlreadySubscribed(symbol, exchange, type);
    }

    @Override
    public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
        super.onTrade(alias, price, size, tradeInfo);
        if (mainRecordingEnabled) {
            recordTrade(getCurrentTime(), alias, price, size, tradeInfo);
        }
    }

    /**
     * Fields after the alias are enqueued as open, close, high, low, not in parameter order; a
     * reader must expect that order.
     */
    public void recordOlhc(long timestamp, String alias, double open, double high,
            double low, double close) {
        lastTimestamp = timestamp;

        try {
            synchronized (lock) {
                enqueueMainNoDirect(EventType2.OLHC.code);
                enqueueMainNoDirect(timestamp);
                enqueueMainNoDirect(alias);
                enqueueMainNoDirect(open);
                enqueueMainNoDirect(close);
                enqueueMainNoDirect(high);
                enqueueMainNoDirect(low);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * After the prefix: price as double, size as int, then TradeInfo, which only writeMainEntry
     * can write.
     */
    public void recordTrade(long timestamp, String alias, double price, int size,
            TradeInfo tradeInfo) {
        lastTimestamp = timestamp;

        try {
            synchronized (lock) {
                enqueueMainNoDirect(EventType2.TRADE.code);
                enqueueMainNoDirect(timestamp);
                enqueueMainNoDirect(alias);
                enqueueMainNoDirect(price);
                enqueueMainNoDirect(size);
                enqueueMainNoDirect(tradeInfo);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onDepth(String alias, boolean isBid, int price, int size) {
        super.onDepth(alias, isBid, price, size);

        if (mainRecordingEnabled) {
            recordDepth(getCurrentTime(), alias, isBid, price, size);
        }
    }

    /**
     * After the prefix: side as Boolean, then price and size as ints.
     */
    public void recordDepth(long timestamp, String alias, boolean isBid,
            int price, int size) {
        lastTimestamp = timestamp;

        try {
            synchronized (lock) {
                enqueueMainNoDirect(EventType2.DEPTH.code);
                enqueueMainNoDirect(timestamp);
                enqueueMainNoDirect(alias);
                enqueueMainNoDirect(isBid);
                enqueueMainNoDirect(price);
                enqueueMainNoDirect(size);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onMboSend(String alias, String orderId, boolean isBid, int price, int size) {
        super.onMboSend(alias, orderId, isBid, price, size);

        if (mainRecordingEnabled) {
            recordMboSend(getCurrentTime(), alias, orderId, isBid, price, size);
        }
    }

    /**
     * After the prefix: order id, side, price, size; replace and cancel records repeat the id but
     * carry no side.
     */
    public void recordMboSend(long timestamp, String alias, String orderId, boolean isBid, int price, int size) {
        lastTimestamp = timestamp;

        try {
            synchronized (lock) {
                enqueueMainNoDirect(EventType2.MBO_SEND.code);
                enqueueMainNoDirect(timestamp);
                enqueueMainNoDirect(alias);
                enqueueMainNoDirect(orderId);
                enqueueMainNoDirect(isBid);
                enqueueMainNoDirect(price);
                enqueueMainNoDirect(size);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onMboReplace(String alias, String orderId, int price, int size) {
        super.onMboReplace(alias, orderId, price, size);

        if (mainRecordingEnabled) {
            recordMboReplace(getCurrentTime(), alias, orderId, price, size);
        }
    }

    /**
     * After the prefix: order id, new price, new size.
     */
    public void recordMboReplace(long timestamp, String alias, String orderId, int price, int size) {
        lastTimestamp = timestamp;

        try {
            synchronized (lock) {
                enqueueMainNoDirect(EventType2.MBO_REPLACE.code);
                enqueueMainNoDirect(timestamp);
                enqueueMainNoDirect(alias);
                enqueueMainNoDirect(orderId);
                enqueueMainNoDirect(price);
                enqueueMainNoDirect(size);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onMboCancel(String alias, String orderId) {
        super.onMboCancel(alias, orderId);

        if (mainRecordingEnabled) {
            recordMboCancel(getCurrentTime(), alias, orderId);
        }
    }

    /**
     * After the prefix: only the order id.
     */
    public void recordMboCancel(long timestamp, String alias, String orderId) {
        lastTimestamp = timestamp;

        try {
            synchronized (lock) {
                enqueueMainNoDirect(EventType2.MBO_CANCEL.code);
                enqueueMainNoDirect(timestamp);
                enqueueMainNoDirect(alias);
                enqueueMainNoDirect(orderId);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onMarketMode(String alias, MarketMode marketMode) {
        super.onMarketMode(alias, marketMode);

        if (mainRecordingEnabled) {
            recordMarketMode(getCurrentTime(), alias, marketMode);
        }
    }

    /**
     * Stores marketMode.code, so marketMode must be non-null.
     */
    public void recordMarketMode(long timestamp, String alias, MarketMode marketMode) {
        lastTimestamp = timestamp;

        try {
            synchronized (lock) {
                enqueueMainNoDirect(EventType2.MARKET_MODE.code);
                enqueueMainNoDirect(timestamp);
                enqueueMainNoDirect(alias);
                enqueueMainNoDirect(marketMode.code);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The text record is written whenever a text file is open, whatever ordersRecordingEnabled
     * says; it reads the clock separately from the binary record.
     */
    @Override
    public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
        super.onOrderUpdated(orderInfoUpdate);
        if (ordersRecordingEnabled) {
            recordOrderUpdate(getCurrentTime(), orderInfoUpdate);
        }
        recordFormatOrderUpdate(getCurrentTime(), orderInfoUpdate);
    }

    /** S for an order's first update, then U; C or F once cancelled or filled */
    private void recordFormatOrderUpdate(long timestamp, OrderInfoUpdate o) {
        try {
            synchronized (lock) {
                // Without a text file the update is ignored and the order id is not remembered.
                if (formatWriter == null) {
                    return;
                }
                // a price column holds NaN where the order has none: the reader takes the order type from them
                double limitPrice = o.type == OrderType.LMT || o.type == OrderType.STP_LMT ? o.limitPrice : Double.NaN;
                double stopPrice = o.type == OrderType.STP || o.type == OrderType.STP_LMT ? o.stopPrice : Double.NaN;
                // add returns true only for an unseen id. An order first seen already FILLED gets
                // S then F; one seen WORKING then CANCELLED gets S, then C alone, with no U.
                if (formatOrders.add(o.orderId)) {
                    formatWriter.writeInstrumentRecord(timestamp, o.orderId, o.instrumentAlias, o.isBuy, limitPrice,
                            stopPrice, o.stopTriggered, o.unfilled);
                } else if (o.status != OrderStatus.CANCELLED && o.status != OrderStatus.FILLED) {
                    formatWriter.writeUpdateRecord(timestamp, o.orderId, limitPrice, stopPrice, o.stopTriggered,
                            o.unfilled);
                }
                // This runs after the S or U branch, so a final status always follows the order's
                // S record.
                if (o.status == OrderStatus.CANCELLED) {
                    formatWriter.writeCancelRecord(timestamp, o.orderId);
                } else if (o.status == OrderStatus.FILLED) {
                    formatWriter.writeFlagRecord(timestamp, o.orderId);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Record layout: event code, timestamp, OrderInfoUpdate, all through enqueueOrders.
     */
    public void recordOrderUpdate(long timestamp, OrderInfoUpdate orderInfoUpdate) {
        lastTimestamp = timestamp;

        try {
            synchronized (lock) {
                enqueueOrders(EventType2.ORDER_UPDATED.code);
                enqueueOrders(timestamp);
                enqueueOrders(orderInfoUpdate);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onOrderExecuted(ExecutionInfo executionInfo) {
        super.onOrderExecuted(executionInfo);
        if (ordersRecordingEnabled) {
            recordOrderExecuted(getCurrentTime(), executionInfo);
        }
        // An E record goes to the text file whenever one is open, even with orders recording off.
        try {
            synchronized (lock) {
                if (formatWriter != null) {
                    formatWriter.writeExecutionRecord(getCurrentTime(), executionInfo.orderId, executionInfo.price,
                            executionInfo.size);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Record layout: event code, timestamp, ExecutionInfo.
     */
    public void recordOrderExecuted(long timestamp, ExecutionInfo executionInfo) {
        lastTimestamp = timestamp;

        try {
            synchronized (lock) {
                enqueueOrders(EventType2.ORDER_EXECUTED.code);
                enqueueOrders(timestamp);
                enqueueOrders(executionInfo);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Ignored until a main file has been set, even when main recording is enabled.
     */
    public void recordUserData(String tag, byte[] data) {
        if (mainFile == null) {
            return;
        }
        if (mainRecordingEnabled) {
            recordUserDataAt(getCurrentTime(), tag, data);
        }
    }

    /**
     * Layout: event code, timestamp, tag, then the payload as a byte array.
     */
    public void recordUserDataAt(long timestamp, String tag, byte[] data) {
        lastTimestamp = timestamp;

        try {
            synchronized (lock) {
                enqueueMainNoDirect(EventType2.USER_DATA.code);
                enqueueMainNoDirect(timestamp);
                enqueueMainNoDirect(tag);
                // a null payload is stored as length -1, as BinaryRecordWriter.writeByteArray writes it
                enqueueMainNoDirect(data == null ? (Object) (-1) : data);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUserMessage(Object data) {
        super.onUserMessage(data);

        if (mainRecordingEnabled) {
            // Only these message kinds are recorded and others are ignored. IcebergInfo is matched
            // by exact class, so a subclass instance is not recorded.
            if (data instanceof BboUserMessage) {
                BboUserMessage bboUserMessage = (BboUserMessage) data;
                recordUserData(bboUserMessage.type, bboUserMessage.data);
            } else if (data instanceof TimedSetting) {
                recordUserMessage(getCurrentTime(), data);
            } else if (data instanceof BarMessage) {
                BarMessage barMessage = (BarMessage) data;
                recordOlhc(getCurrentTime(),
                        barMessage.getAlias(),
                        barMessage.getOpen(),
                        barMessage.getHigh(),
                        barMessage.getLow(),
                        barMessage.getClose());
            } else if (data.getClass() == IcebergInfo.class) {
                IcebergInfo icebergInfo = (IcebergInfo) data;
                recordIceberg(getCurrentTime(),
                        icebergInfo.alias,
                        icebergInfo.isBid,
                        icebergInfo.price,
                        icebergInfo.size);
            }
        }
    }

    /**
     * After the prefix: side, price as double and size as int.
     */
    public void recordIceberg(long timestamp, String alias, boolean isBuy, double lastPrice, int lastSize) {
        lastTimestamp = timestamp;

        try {
            synchronized (lock) {
                enqueueMainNoDirect(EventType2.ICEBERG.code);
                enqueueMainNoDirect(timestamp);
                enqueueMainNoDirect(alias);
                enqueueMainNoDirect(isBuy);
                enqueueMainNoDirect(lastPrice);
                enqueueMainNoDirect(lastSize);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Layout: event code, timestamp, then the message object itself.
     */
    private void recordUserMessage(long timestamp, Object data) {
        lastTimestamp = timestamp;

        try {
            synchronized (lock) {
                enqueueMainNoDirect(EventType2.USER_MESSAGE.code);
                enqueueMainNoDirect(timestamp);
                // Strict, so a type with no field writer, such as TimedSetting, goes through
                // writeUserMessage instead of throwing.
                enqueueMain(data, true);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Flushes only the main writer; the orders and text writers are flushed when they are closed.
     */
    public void flushMain() {
        try {
            synchronized (lock) {
                if (mainWriter != null) {
                    mainWriter.flush();
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Closes both binary writers without saving any ReadOptions; the text writer is closed
     * afterwards by switchFormatFile(null), outside the synchronized block.
     */
    @Override
    public void close() {
        super.close();
        try {
            synchronized (lock) {
                if (mainWriter != null) {
                    mainWriter.close();
                    mainWriter = null;
                }
                if (ordersWriter != null) {
                    ordersWriter.close();
                    ordersWriter = null;
                }
            }
            switchFormatFile(null);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null main file turns off main recording, and with it orders recording, and notifies the
     * listener; a null orders file turns off orders recording. Both headers get the same timestamp
     * and, with a null user, getSource().
     */
    public void switchFiles(Long timestamp, File mainFile, ReadOptions oldReadOptionsMain, ReadOptions newReadOptionsMain,
            File ordersFile, ReadOptions oldReadOptionsOrders, ReadOptions newReadOptionsOrders) throws IOException {

        this.mainFile = mainFile;

        if (this.mainFile == null) {
            setMainRecordingEnabled(false);
        }

        if (ordersFile == null) {
            ordersRecordingEnabled = false;
        }

        // Holding the lock across both switches keeps events from landing between the main and
        // orders switch; the nested synchronized blocks re-enter the same lock.
        synchronized (lock) {
            switchMainFile(timestamp, mainFile, oldReadOptionsMain, newReadOptionsMain, null);
            switchOrdersFile(timestamp, ordersFile, oldReadOptionsOrders, newReadOptionsOrders, null);
        }

    }

    /**
     * Turning main recording off also turns orders recording off; turning it on leaves the orders
     * flag unchanged. The listener, if set, is called on every call.
     */
    public void setMainRecordingEnabled(boolean b) {
        mainRecordingEnabled = b;
        if (!b) {
            ordersRecordingEnabled = false;
        }

        if (recordingStateListener != null) {
            recordingStateListener.accept(true);
        }
    }

    /**
     * allows to establish a callback for recording state changes
     */
    public void setRecordingStateListener(Consumer<Boolean> recordingStateListener) {
        this.recordingStateListener = recordingStateListener;
    }

    /**
     * Returns the same flag as isOrdersRecording.
     */
    public boolean hasOrdersRecording() {
        return ordersRecordingEnabled;
    }

    /**
     * Only sets the flag; no file is opened, so until an orders file and a main file are open,
     * recorded order events wait in ordersQueue.
     */
    public void setOrdersRecordingEnabled(boolean b) {
        ordersRecordingEnabled = b;
    }

    /** The orders file recorded beside a main file */
    public static File ordersFile(File mainFile) {
        // For example, x.dat gives x.dat.orders in the same directory.
        return new File(mainFile.getPath() + ".orders");
    }

}

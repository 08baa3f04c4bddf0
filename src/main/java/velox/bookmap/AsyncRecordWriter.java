/*
 * Queues each RecordWriter call as a typed record in a fixed ring buffer and replays the records
 * on a dedicated thread against the target writer, so callers return without waiting for I/O.
 * Producers call enqueue under the recordTypes lock, and the writer thread drains the ring under
 * the same lock, polling every 10 ms when the ring is empty. Errors from the target are stored and
 * thrown from a later enqueue, not from the call that caused them. flush blocks until the writer
 * thread reaches its FLUSH marker. close flushes once, stops and joins the thread, then closes the
 * target.
 */
package velox.bookmap;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import velox.api.layer1.common.Log;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.TradeInfo;

/** Wraps a RecordWriter to perform writing asynchronously */
public class AsyncRecordWriter implements RecordWriter {

    /**
     * FLUSH carries a CountDownLatch as its value. Every other type carries the argument of the
     * matching write method, with SHORT boxed as an Integer.
     */
    enum RecordType {
        FLUSH,
        STRING, INSTRUMENT_INFO , TRADE_INFO, ORDER_INFO_UPDATE, EXECUTION_INFO, USER_MESSAGE,
        BYTE_ARRAY, CHARS, SHORT, INT, LONG, BOOLEAN, DOUBLE
    }

    private static final AtomicLong threadCounter = new AtomicLong();
    private final RecordWriter target;
    /**
     * The thread is started at the end of the constructor, so the ring arrays must be assigned
     * before thread.start runs.
     */
    private final Thread thread = new Thread(this::runWriterLoop, "Async recorder " + threadCounter.incrementAndGet());
    private boolean stopped = false;
    private AtomicBoolean closeCalled = new AtomicBoolean();
    private Object wakeLock = new Object();
    /**
     * Volatile because the writer thread sets it while caller threads read and clear it in
     * enqueue.
     */
    private volatile IOException writeError = null;
    /**
     * writeIndex and readIndex only grow, and slots are found by masking with capacity - 1, so
     * capacity must be a power of two. The ring holds at most capacity - 1 records so that a full
     * ring and an empty ring look different.
     */
    private int writeIndex = 0;
    private int readIndex = 0;
    private int capacity;
    private Object[] recordValues;
    private RecordType[] recordTypes;

    public AsyncRecordWriter(RecordWriter target, int capacity) {
        this.target = target;
        this.capacity = capacity;
        recordTypes = new RecordType[capacity];
        recordValues = new Object[capacity];
        thread.start();
    }

    public AsyncRecordWriter(RecordWriter target) {
        // The default capacity is 65536 slots, a power of two as the masking requires.
        this(target, 1<<16);
    }

    private void runWriterLoop() {
        while (!stopped) {
            RecordType type;
            Object value;
            synchronized (recordTypes) {
                // The ring is empty when the counters agree modulo capacity. With readIndex 5 and
                // writeIndex 5 the mask gives 0; with writeIndex 7 it gives 65534, so two records
                // are waiting.
                if ((readIndex - writeIndex & capacity - 1) == 0) {
                    type = null;
                    value = null;
                } else {
                    int index = readIndex & capacity - 1;
                    type = recordTypes[index];
                    value = recordValues[index];
                    readIndex++;
                }
            }
            if (type == null) {
                synchronized (wakeLock) {
                    try {
                        // Waits at most 10 ms, so new records are picked up by polling, since
                        // enqueue never notifies. close notifies to end the wait early.
                        wakeLock.wait(10);
                    } catch (InterruptedException ie) {
                        // Can be interrupted from outside
                        Log.debug("Writer thread shutdown", ie);
                        // An interrupt ends the loop, and records still in the ring are then not
                        // written.
                        stopped = true;
                    }
                }
                continue;
            }
            try {
                writeRecord(type, value);
            } catch (IOException ioe) {
                writeError = ioe;
                // The latch is released even when the flush fails, so a caller blocked in flush
                // does not hang; the stored error surfaces on its next write.
                if (type == RecordType.FLUSH) {
                    ((CountDownLatch) value).countDown();
                }
            }
        }
    }

    private void writeRecord(RecordType type, Object value) throws IOException {
        switch (type) {
        case FLUSH:
            target.flush();
            ((CountDownLatch) value).countDown();
            break;
        case STRING:
            target.writeString((String) value);
            break;
        case INSTRUMENT_INFO:
            target.writeInstrumentInfo((InstrumentInfo) value);
            break;
        case TRADE_INFO:
            target.writeTradeInfo((TradeInfo) value);
            break;
        case ORDER_INFO_UPDATE:
            target.writeOrderInfoUpdate((OrderInfoUpdate) value);
            break;
        case EXECUTION_INFO:
            target.writeExecutionInfo((ExecutionInfo) value);
            break;
        case USER_MESSAGE:
            target.writeUserMessage(value);
            break;
        case BYTE_ARRAY:
            target.writeByteArray((byte[]) value);
            break;
        case CHARS:
            target.writeChars((String) value);
            break;
        case SHORT:
            // SHORT values were boxed as Integer by writeShort(int), so they unbox as int here.
            target.writeShort((int) value);
            break;
        case INT:
            target.writeInt((int) value);
            break;
        case LONG:
            target.writeLong((long) value);
            break;
        case BOOLEAN:
            target.writeBoolean((boolean) value);
            break;
        case DOUBLE:
            target.writeDouble((double) value);
            break;
        default:
            throw new IllegalArgumentException("Unknown record type " + type);
        }
    }

    @Override
    public void flush() throws IOException {
        CountDownLatch latch = new CountDownLatch(1);
        // Returning from the latch means every record queued before this marker has been handed to
        // the target and the target has been flushed.
        enqueue(RecordType.FLUSH, latch);
        try {
            latch.await();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private void enqueue(RecordType type, Object value) throws IOException {
        synchronized (recordTypes) {
            // The ring is full when one more record would make the counters equal modulo capacity.
            // With capacity 65536, writeIndex 65540 and readIndex 5 give 65536 & 65535 = 0, so the
            // caller waits in 10 ms steps. Each wait releases the lock, letting the writer thread
            // free a slot.
            while ((writeIndex - readIndex + 1 & capacity - 1) == 0) {
                try {
                    recordTypes.wait(10);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            int index = writeIndex & capacity - 1;
            recordTypes[index] = type;
            recordValues[index] = value;
            writeIndex++;
        }
        // Any error the writer thread has hit since the last check is thrown here once and then
        // cleared. The record passed to this call has already been queued by then.
        if (writeError != null) {
            IOException error = writeError;
            writeError = null;
            throw error;
        }
    }

    @Override
    public void close() throws IOException {
        // getAndSet lets only the first close flush; later calls still stop and join the thread
        // and close the target.
        if (!closeCalled.getAndSet(true)) {
            flush();
        }
        stopped = true;
        synchronized (wakeLock) {
            wakeLock.notify();
        }
        try {
            thread.join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        target.close();
    }

    @Override
    public void writeString(String str) throws IOException {
        enqueue(RecordType.STRING, str);
    }

    @Override
    public void writeInstrumentInfo(InstrumentInfo instrumentInfo) throws IOException {
        enqueue(RecordType.INSTRUMENT_INFO, instrumentInfo);
    }

    @Override
    public void writeTradeInfo(TradeInfo tradeInfo) throws IOException {
        enqueue(RecordType.TRADE_INFO, tradeInfo);
    }

    @Override
    public void writeOrderInfoUpdate(OrderInfoUpdate orderInfoUpdate) throws IOException {
        enqueue(RecordType.ORDER_INFO_UPDATE, orderInfoUpdate);
    }

    @Override
    public void writeExecutionInfo(ExecutionInfo executionInfo) throws IOException {
        enqueue(RecordType.EXECUTION_INFO, executionInfo);
    }

    @Override
    public void writeUserMessage(Object message) throws IOException {
        enqueue(RecordType.USER_MESSAGE, message);
    }


    @Override
    public void writeByteArray(byte[] data) throws IOException {
        enqueue(RecordType.BYTE_ARRAY, data);
    }

    @Override
    public void writeChars(String str) throws IOException {
        enqueue(RecordType.CHARS, str);
    }

    @Override
    public void writeShort(int value) throws IOException {
        enqueue(RecordType.SHORT, value);
    }

    @Override
    public void writeInt(int value) throws IOException {
        enqueue(RecordType.INT, value);
    }

    @Override
    public void writeLong(long value) throws IOException {
        enqueue(RecordType.LONG, value);
    }

    @Override
    public void writeBoolean(boolean value) throws IOException {
        enqueue(RecordType.BOOLEAN, value);
    }

    @Override
    public void writeDouble(double value) throws IOException {
        enqueue(RecordType.DOUBLE, value);
    }
}

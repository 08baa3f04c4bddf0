/*
 * Defines the sink for recorded data: structured writes for instrument, trade, order and execution
 * records and user messages, plus primitive writes, flush and close. BinaryRecordWriter implements
 * it over a byte stream, and AsyncRecordWriter wraps another RecordWriter and writes on a
 * background thread.
 */
package velox.bookmap;

import java.io.IOException;

import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.TradeInfo;

public interface RecordWriter extends AutoCloseable {

    void writeString(String str) throws IOException;

    void writeInstrumentInfo(InstrumentInfo instrumentInfo) throws IOException;

    void writeTradeInfo(TradeInfo tradeInfo) throws IOException;

    void writeOrderInfoUpdate(OrderInfoUpdate orderInfoUpdate) throws IOException;

    void writeExecutionInfo(ExecutionInfo executionInfo) throws IOException;

    void writeUserMessage(Object message) throws IOException;


    void writeByteArray(byte[] data) throws IOException;

    void writeChars(String str) throws IOException;

    void writeShort(int value) throws IOException;

    void writeInt(int value) throws IOException;

    void writeBoolean(boolean value) throws IOException;

    void writeDouble(double value) throws IOException;

    void writeLong(long value) throws IOException;

    void flush() throws IOException;

    /**
     * Narrows AutoCloseable's close so that it throws only IOException.
     */
    @Override
    void close() throws IOException;
}

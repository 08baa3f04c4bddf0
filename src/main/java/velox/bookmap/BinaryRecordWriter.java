/*
 * Serializes records into a binary stream by extending DataOutputStream, whose writeShort,
 * writeInt, writeChars and other primitive writers also satisfy RecordWriter. Each structured
 * record starts with a short version number followed by its fields in a fixed order, so a reader
 * must consume the same fields in the same order. Strings are prefixed with a short length, and
 * null strings and null byte arrays are encoded as a length of -1.
 */
package velox.bookmap;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.TradeInfo;

public class BinaryRecordWriter extends DataOutputStream implements RecordWriter {
    public BinaryRecordWriter(OutputStream out) {
        super(out);
    }

    @Override
    public void writeString(String str) throws IOException {
        // A null string is written as length -1 with no characters. Otherwise the short length is
        // followed by two bytes per char from writeChars, so "ab" takes 2 + 4 = 6 bytes.
        if (str == null) {
            writeShort(-1);
        } else {
            // The length must fit in a signed short; this assert only checks it when assertions
            // are enabled.
            assert str.length() < 32000 : "String is too long";
            writeShort(str.length());
            writeChars(str);
        }
    }

    @Override
    public void writeInstrumentInfo(InstrumentInfo instrumentInfo) throws IOException {
        writeShort(4); // version
        writeString(instrumentInfo.symbol);
        writeString(instrumentInfo.exchange);
        writeString(instrumentInfo.type);
        writeDouble(instrumentInfo.pips);
        writeDouble(instrumentInfo.multiplier);
        writeString(instrumentInfo.fullName);
        writeBoolean(instrumentInfo.isFullDepth);
        writeDouble(instrumentInfo.sizeMultiplier);

        // A trailing short tags the subclass so a reader knows which extra fields follow: 2, 3 or
        // 4, or 0 for none. The first matching instanceof check decides the tag.
        if (instrumentInfo instanceof CedroInstrumentInfo) {
            writeShort(2); // type
            writeInt(((CedroInstrumentInfo) instrumentInfo).defaultLotSize);
            writeInt(((CedroInstrumentInfo) instrumentInfo).typeCode);
            writeString(((CedroInstrumentInfo) instrumentInfo).currency);
        } else if (instrumentInfo instanceof VenueInstrumentInfo) {
            writeShort(3); // type
            writeString(((VenueInstrumentInfo) instrumentInfo).venue);
        } else if (instrumentInfo instanceof SourcedInstrumentInfo) {
            writeShort(4); // type
            writeString(((SourcedInstrumentInfo) instrumentInfo).source);
        } else {
            writeShort(0); // type
        }
    }

    @Override
    public void writeTradeInfo(TradeInfo tradeInfo) throws IOException {
        writeShort(2); // version
        writeBoolean(tradeInfo.isOtc);
        writeBoolean(tradeInfo.isBidAggressor);
        writeBoolean(tradeInfo.isExecutionStart);
        writeBoolean(tradeInfo.isExecutionEnd);
        writeString(tradeInfo.aggressorOrderId);
        writeString(tradeInfo.passiveOrderId);
    }

    @Override
    public void writeOrderInfoUpdate(OrderInfoUpdate orderInfoUpdate) throws IOException {
        writeShort(1); // version of structure
        writeString(orderInfoUpdate.instrumentAlias);
        writeString(orderInfoUpdate.orderId);
        writeBoolean(orderInfoUpdate.isBuy);

        // A null enum field is written as -1, otherwise as the enum's code. Each value in this
        // record is followed by its changed flag.
        writeShort(orderInfoUpdate.type == null ? (short) -1 : orderInfoUpdate.type.code);
        writeString(orderInfoUpdate.clientId);

        writeInt(orderInfoUpdate.filled);
        writeBoolean(orderInfoUpdate.filledChanged);

        writeInt(orderInfoUpdate.unfilled);
        writeBoolean(orderInfoUpdate.unfilledChanged);

        writeDouble(orderInfoUpdate.averageFillPrice);
        writeBoolean(orderInfoUpdate.averageFillPriceChanged);
        
        writeShort(orderInfoUpdate.duration == null ? (short) -1 : orderInfoUpdate.duration.code);
        writeBoolean(orderInfoUpdate.durationChanged);
        
        writeShort(orderInfoUpdate.status == null ? (short) -1 : orderInfoUpdate.status.code);
        writeBoolean(orderInfoUpdate.statusChanged);
        
        writeDouble(orderInfoUpdate.limitPrice);
        writeBoolean(orderInfoUpdate.limitPriceChanged);
        
        writeDouble(orderInfoUpdate.stopPrice);
        writeBoolean(orderInfoUpdate.stopPriceChanged);
        
        writeBoolean(orderInfoUpdate.stopTriggered);
        writeBoolean(orderInfoUpdate.stopTriggeredChanged);
        
        writeLong(orderInfoUpdate.modificationUtcTime);
        writeBoolean(orderInfoUpdate.modificationTimeChanged);
    }

    @Override
    public void writeExecutionInfo(ExecutionInfo executionInfo) throws IOException {
        writeShort(0); // version of structure
        writeString(executionInfo.orderId);
        writeInt(executionInfo.size);
        writeDouble(executionInfo.price);
        writeString(executionInfo.executionId);
        writeLong(executionInfo.time);
    }

    @Override
    public void writeUserMessage(Object message) throws IOException {
        // Only objects whose class is exactly TimedSetting are accepted; subclasses and other
        // types throw. The record starts with the message type code and then its own version.
        if (message.getClass() == TimedSetting.class) {
            TimedSetting setting = (TimedSetting) message;
            writeShort(UserMessageType.RESET_DEPTH_USER_MESSAGE.code);
            writeShort(0); // version
            writeString(setting.name);
            writeInt(setting.period);
            writeString(setting.unit.name());
            writeBoolean(setting.inverted);
            writeBoolean(setting.enabled);
        } else {
            throw new RuntimeException("Attempt to record unsupported message type");
        }
    }

    @Override
    public void writeByteArray(byte[] data) throws IOException {
        // A null array writes length -1 and no bytes, while an empty array writes length 0.
        if (data == null) {
            writeInt(-1);
        } else {
            writeInt(data.length);
            write(data);
        }
    }
}

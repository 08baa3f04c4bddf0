/*
 * Decodes typed fields from a binary record stream: 2-byte big-endian tags, strings as a tag
 * length followed by two bytes per char, and byte arrays as an int length. Structured values start
 * with a version tag that selects which fields follow, and an unknown tag makes the method return
 * null. Input is buffered, or read ahead through ReadAheadInputStream when requested. Callers must
 * call the read methods in the same order the fields were written, since nothing in the stream
 * names a field.
 */
package velox.bookmap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ObjectUtils;

import velox.api.layer1.common.Log;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OrderDuration;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.data.TradeInfo;

public class RecordReader extends DataInputStream {

    public RecordReader(InputStream in) {
        // Uses the plain buffered stream, not read-ahead.
        this(in, false);
    }

    public RecordReader(InputStream in, boolean readAhead) {
        super(wrapInput(in, readAhead));
    }

    private static InputStream wrapInput(InputStream in, boolean readAhead) {
        if (readAhead) {
            // The two sizes are passed as given, 256 KiB and 512 KiB.
            return new ReadAheadInputStream(in, 256 * 1024, 512 * 1024);
        } else {
            return new BufferedInputStream(in);
        }
    }

    /**
     * Combines two bytes high byte first into a signed short: bytes 0x01 0x02 give 258, and 0xFF
     * 0xFF give 65535, which the cast turns into -1, the null marker of readNullableString.
     */
    public short readTag() throws IOException {
        byte[] bytes = new byte[2];
        readFully(bytes);
        return (short) (((0xff & bytes[0]) << 8) + ((0xff & bytes[1]) << 0));
    }

    /**
     * Reads length chars of two bytes each, high byte first; bytes 0x00 0x41 give "A". A length of
     * 0 gives an empty string, and a negative length throws before anything is read.
     */
    public String readString(int length) throws IOException {
        if (length < 0) {
            throw new RuntimeException("When reading string, count = " + length);
        }
        char[] chars = new char[length];
        byte[] bytes = new byte[length * 2];

        readFully(bytes);

        for (int j = 0; j < chars.length; ++j) {
            chars[j] = (char) (((0xff & bytes[j * 2]) << 8) + ((0xff & bytes[j * 2 + 1]) << 0));
        }
        return new String(chars);
    }

    /**
     * A tag of -1 means null; any other negative tag reaches readString and throws, so string
     * lengths run from 0 to 32767.
     */
    public String readNullableString() throws IOException {
        short tag = readTag();
        return tag == -1 ? null : readString(tag);
    }

    /**
     * Tags 0 and 1 build InstrumentInfo directly, 1 adding a product type; tags 2 to 4 also read a
     * variant short through readInstrumentInfoVariant. Any other tag returns null after consuming
     * only the tag.
     */
    public InstrumentInfo readInstrumentInfo() throws IOException {
        short tag = readTag();
        switch (tag) {
            case 0:
                String alias = readNullableString();
                String exchange = readNullableString();
                String type = readNullableString();
                double pips = readDouble();
                double sizeMultiplier = readDouble();
                return new InstrumentInfo(alias, exchange, type, pips, sizeMultiplier, null, false);
            case 1:
                alias = readNullableString();
                exchange = readNullableString();
                type = readNullableString();
                pips = readDouble();
                sizeMultiplier = readDouble();
                String productType = readNullableString();
                return new InstrumentInfo(alias, exchange, type, pips, sizeMultiplier, productType, false);
            // Java evaluates arguments left to right, so the inline reads consume the stream in
            // the listed order.
            case 2:
                // this version has no option flag in the stream
                return readInstrumentInfoVariant(readNullableString(),
                        readNullableString(),
                        readNullableString(),
                        readDouble(),
                        readDouble(),
                        readNullableString(),
                        false,
                        null);
            // Tags 3 and 4 share one layout; only tag 4 stores a strike price after the option
            // flag, so tag 3 passes null.
            case 3:
            case 4:
                String symbol = readNullableString();
                String exchange2 = readNullableString();
                String type2 = readNullableString();
                double pips2 = readDouble();
                double sizeMultiplier2 = readDouble();
                String productType2 = readNullableString();
                boolean isOption2 = readBoolean();
                Double strikePrice2 = tag == 4 ? readDouble() : null;
                return readInstrumentInfoVariant(symbol,
                        exchange2,
                        type2,
                        pips2,
                        sizeMultiplier2,
                        productType2,
                        isOption2,
                        strikePrice2);
            default:
                return null;
        }
    }

    /**
     * Reads one more short after the common fields and chooses the result type from it; an unknown
     * variant returns null.
     */
    private InstrumentInfo readInstrumentInfoVariant(String symbol, String exchange,
            String type, double pips, double sizeMultiplier, String productType,
            boolean isOption, Double strikePrice) throws IOException {
        short variant = readShort();
        switch (variant) {
            case 0: {
                // Uses the strike read by tag 4, or 1.0 when none was read: tag 2 or 3 gives 1.0,
                // tag 4 with 12.5 gives 12.5.
                Double simulatedPrice = ObjectUtils.firstNonNull(strikePrice, 1.0);
                return new InstrumentInfo(symbol, exchange, type, pips, sizeMultiplier, productType, isOption, simulatedPrice);
            }
            case 1: {
                // Reads the strike here only when the tag did not already supply one; the result
                // is always marked as an option.
                Double opX = strikePrice == null ? readDouble() : strikePrice;
                return new InstrumentInfo(symbol, exchange, type, pips, sizeMultiplier, productType, true, opX);
            }
            case 2: {
                // This variant reads two ints and a string and passes no exchange to its
                // constructor.
                int autoSourceId = readInt();
                int autoType = readInt();
                String venue = readNullableString();
                return new CedroInstrumentInfo(symbol, type, pips, sizeMultiplier, productType, autoSourceId, autoType, venue);
            }
            case 3: {
                String externalId = readNullableString();
                return new VenueInstrumentInfo(symbol, exchange, type, pips, sizeMultiplier, externalId, productType);
            }
            case 4: {
                String source = readNullableString();
                return new SourcedInstrumentInfo(symbol, exchange, type, pips, sizeMultiplier, productType, source);
            }
            default:
                return null;
        }

    }

    /**
     * Each version extends the previous one: 0 has two flags, 1 adds two more, 2 adds two nullable
     * strings; other tags return null.
     */
    public TradeInfo readTradeInfo() throws IOException {
        short tag = readTag();
        switch (tag) {
            case 0:
                boolean isOtc = readBoolean();
                boolean isBidAvailable = readBoolean();
                return new TradeInfo(isOtc, isBidAvailable);
            case 1:
                isOtc = readBoolean();
                isBidAvailable = readBoolean();
                boolean isAskAvailable = readBoolean();
                boolean isOnSnapshot = readBoolean();
                return new TradeInfo(isOtc, isBidAvailable, isAskAvailable, isOnSnapshot);
            case 2:
                isOtc = readBoolean();
                isBidAvailable = readBoolean();
                isAskAvailable = readBoolean();
                isOnSnapshot = readBoolean();
                String icebergAlias = readNullableString();
                String subVenue = readNullableString();
                return new TradeInfo(isOtc, isBidAvailable, isAskAvailable, isOnSnapshot, icebergAlias, subVenue);
            default:
                return null;
        }
    }

    /**
     * Versions 0 and 1 share a layout, except that version 1 has a nullable time-in-force string
     * right after the order type; version 0 passes null for it. The type, duration and status are
     * each decoded from a tag.
     */
    public OrderInfoUpdate readOrderInfoUpdate() throws IOException {
        short tag = readTag();
        switch (tag) {
            case 0: {
                String valueString = readNullableString();
                String valueString2 = readNullableString();
                boolean isBuy1 = readBoolean();
                OrderType type1 = OrderType.valueOf(readTag());
                int quantity1 = readInt();
                boolean isQuantityAvailable1 = readBoolean();
                int unfilledQuantity1 = readInt();
                boolean isUnfilledQuantityAvailable1 = readBoolean();
                double limitPrice1 = readDouble();
                boolean isLimitPriceAvailable1 = readBoolean();
                OrderDuration duration1 = OrderDuration.valueOf(readTag());
                boolean isDurationAvailable1 = readBoolean();
                OrderStatus status1 = OrderStatus.valueOf(readTag());
                boolean isStatusAvailable1 = readBoolean();
                double stopPrice1 = readDouble();
                boolean isStopPriceAvailable1 = readBoolean();
                double averagePrice1 = readDouble();
                boolean isAveragePriceAvailable1 = readBoolean();
                boolean isDoneForDay1 = readBoolean();
                boolean isTriggered1 = readBoolean();
                long orderId1 = readLong();
                boolean isActive1 = readBoolean();
                return new OrderInfoUpdate(valueString,
                        valueString2,
                        isBuy1,
                        type1,
                        null,
                        false,
                        quantity1,
                        isQuantityAvailable1,
                        unfilledQuantity1,
                        isUnfilledQuantityAvailable1,
                        limitPrice1,
                        isLimitPriceAvailable1,
                        duration1,
                        isDurationAvailable1,
                        status1,
                        isStatusAvailable1,
                        stopPrice1,
                        isStopPriceAvailable1,
                        averagePrice1,
                        isAveragePriceAvailable1,
                        isDoneForDay1,
                        isTriggered1,
                        orderId1,
                        isActive1);
            }
            case 1: {
                String valueString3 = readNullableString();
                String valueString4 = readNullableString();
                boolean isBuy2 = readBoolean();
                OrderType type2 = OrderType.valueOf(readTag());
                String tif = readNullableString();
                int quantity2 = readInt();
                boolean isQuantityAvailable2 = readBoolean();
                int unfilledQuantity2 = readInt();
                boolean isUnfilledQuantityAvailable2 = readBoolean();
                double limitPrice2 = readDouble();
                boolean isLimitPriceAvailable2 = readBoolean();
                OrderDuration duration2 = OrderDuration.valueOf(readTag());
                boolean isDurationAvailable2 = readBoolean();
                OrderStatus status2 = OrderStatus.valueOf(readTag());
                boolean isStatusAvailable2 = readBoolean();
                double stopPrice2 = readDouble();
                boolean isStopPriceAvailable2 = readBoolean();
                double averagePrice2 = readDouble();
                boolean isAveragePriceAvailable2 = readBoolean();
                boolean isDoneForDay2 = readBoolean();
                boolean isTriggered2 = readBoolean();
                long orderId2 = readLong();
                boolean isActive2 = readBoolean();
                return new OrderInfoUpdate(valueString3,
                        valueString4,
                        isBuy2,
                        type2,
                        tif,
                        false,
                        quantity2,
                        isQuantityAvailable2,
                        unfilledQuantity2,
                        isUnfilledQuantityAvailable2,
                        limitPrice2,
                        isLimitPriceAvailable2,
                        duration2,
                        isDurationAvailable2,
                        status2,
                        isStatusAvailable2,
                        stopPrice2,
                        isStopPriceAvailable2,
                        averagePrice2,
                        isAveragePriceAvailable2,
                        isDoneForDay2,
                        isTriggered2,
                        orderId2,
                        isActive2);
            }
            default:
                return null;
        }
    }

    /**
     * Only version 0 is known: order id, size, price, execution id, timestamp.
     */
    public ExecutionInfo readExecutionInfo() throws IOException {
        short tag = readTag();
        switch (tag) {
            case 0:
                String orderId = readNullableString();
                int executedSize = readInt();
                double executedPrice = readDouble();
                String executionId = readNullableString();
                long executedTimestamp = readLong();
                return new ExecutionInfo(orderId, executedSize, executedPrice, executionId, executedTimestamp);
            default:
                return null;
        }
    }

    /**
     * Only a reset-depth message at version 0 is decoded, into a TimedSetting. Other types or
     * versions log a warning and return null after reading just their tags.
     */
    public Object readUserMessage() throws IOException {
        UserMessageType userType = UserMessageType.fromCode(readTag());
        switch (userType) {
            case RESET_DEPTH_USER_MESSAGE:
                int version = readTag();
                switch (version) {
                    case 0:
                        String alias = readNullableString();
                        int ticks = readInt();
                        // The time unit is stored as its enum name; a name that doesn't match a
                        // TimeUnit constant makes valueOf throw.
                        TimeUnit timeUnit = TimeUnit.valueOf(readNullableString());
                        boolean isDemo = readBoolean();
                        boolean isAutoRemove = readBoolean();
                        TimedSetting resetUpdate = new TimedSetting(alias,
                                ticks,
                                timeUnit,
                                isDemo,
                                isAutoRemove);
                        return resetUpdate;
                    default:
                        Log.warn("Unknown version of " + userType.name());
                        return null;
                }
            default:
                Log.warn("Unknown user message type in the file");
                return null;
        }
    }

    /**
     * A length of -1 means null and 0 gives an empty array; other negative lengths throw.
     */
    public byte[] readByteArray() throws IOException {
        int length = readInt();
        if (length == -1) {
            return null;
        }
        if (length < 0) {
            throw new RuntimeException("When reading byte array, length = " + length);
        }
        return readBytesInChunks(length);
    }

    /**
     * The buffer holds at most 64 KiB, so a large length is not allocated up front; the output
     * grows as bytes arrive, and a short stream ends with EOFException from readFully. For a
     * length of 150000, the reads are 65536, 65536 and 18928 bytes.
     */
    private byte[] readBytesInChunks(int length) throws IOException {
        byte[] buffer = new byte[Math.min(length, 64 * 1024)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, buffer.length);
            readFully(buffer, 0, n);
            out.write(buffer, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
}

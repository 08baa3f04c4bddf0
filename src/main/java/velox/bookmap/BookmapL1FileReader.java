/*
 * Reads a recorded binary market-data file and replays it one record at a time into a
 * NoOpLayer1Listener. The constructor opens the file through FileOpener, checks the header string
 * and format version, reads the start timestamp and source id, and then prefetches the first
 * record tag. After that, each readNextRecord call reads the body of the current tag, calls the
 * matching listener method, and prefetches the next tag. The tag and timestamp fields carry the
 * prefetched record between these calls. A null timestamp means reading has ended, whether from
 * end of stream, a null tag or the near-end cutoff. Order ids, client ids and execution ids are
 * passed on with idSuffix appended.
 */
package velox.bookmap;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.input.CountingInputStream;

import velox.api.layer1.common.Log;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.MarketMode;
import velox.api.layer1.data.OrderDuration;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.data.TradeInfo;

public final class BookmapL1FileReader extends ReaderModule {

    /**
     * Type of the record whose body the next readNextRecord call will read; only readNextTag
     * assigns it.
     */
    private volatile EventType2 tag;

    private BinaryReader reader;
    /**
     * Set when the settings carry a FileLengthMetadata of zero; readNextTag then ends reading once
     * the byte count comes within 2048 bytes of fileLength.
     */
    private boolean endOfFileUnreliable = false;
    /**
     * Counts the bytes taken from the opened stream so readNextTag can compare progress with
     * fileLength; it is assigned inside the wrapping callback passed to FileOpener.
     */
    private CountingInputStream countingStream;
    /**
     * Size of the file on disk when construction starts; it is compared with countingStream's byte
     * count.
     */
    private final long fileLength;
    /**
     * Appended to order ids, non-null client ids and execution ids before they reach the listener.
     */
    private final String idSuffix;

    public BookmapL1FileReader(NoOpLayer1Listener listener, File file, FileSettings fileSettings, String idSuffix) throws IOException, StreamFormatException {
        super(listener, file, fileSettings);

        // A null fileSettings is replaced so that FileOpener and the metadata loop below get a
        // usable object; super still receives the value that was passed in.
        if (fileSettings == null) {
            fileSettings = new FileSettings();
        }

        this.fileLength = file.length();

        this.idSuffix = idSuffix;
        this.reader = new BinaryReader(FileOpener.openFile(file,
                fileSettings,
                AppCredentials.primaryKey,
                AppCredentials.secondaryKey,
                stream -> {
                    // The wrapped stream is the one BinaryReader reads from, so every byte read is
                    // counted, including the header.
                    countingStream = new CountingInputStream(stream);
                    return countingStream;
                }));
        String headerMessage = reader.readHeader(HeaderType.FILE_HEADER);
        int version = reader.readInt();
        // Two header strings are accepted: the first with versions 0 to 7, the second only with
        // version 0. Any other header or version closes the reader and throws
        // StreamFormatException, so no readable object is left behind.
        if (("[Bookmap L1 recorder 89414658]".equals(headerMessage) && version >= 0 && version <= 7)
                || ("[Bookmap L1 recorder 64279953]".equals(headerMessage) && version == 0)) {
            // The long after the version becomes the timestamp that getTimestamp returns until the
            // first tag is read.
            timestamp = reader.readLong();
            Long fileLengthMetadataValue = null;

            // The string read here is stored as the source id, and the start timestamp is passed
            // as the length metadata value.
            setSourceInfo(reader.readString(), timestamp.longValue());
            // If several FileLengthMetadata records are present, the last one in the list wins.
            for (MetadataRecord entry: (List<MetadataRecord>) (List) fileSettings.getMetadataRecords()) {
                if (entry instanceof FileLengthMetadata) {
                    FileLengthMetadata flm = (FileLengthMetadata) entry;
                    fileLengthMetadataValue = flm.value;
                }
            }
            // Only an explicit zero enables the cutoff; if no FileLengthMetadata is present the
            // file is read to its end.
            if (fileLengthMetadataValue != null && fileLengthMetadataValue == 0) {
                Log.warn("File version " + version + ", fileLengthMetadataValue = " + fileLengthMetadataValue +
                        ", will not read end of file");
                endOfFileUnreliable = true;
            }

            // Prefetching here lets getTimestamp report the first record's time before any
            // readNextRecord call, so sources can be ordered from the start.
            readNextTag();

        } else {
            reader.close();
            throw new StreamFormatException();
        }
    }

    /**
     * Reads a one-code tag and the record's long timestamp. Reaching end of stream clears
     * timestamp, which tells callers that nothing is left. The two checks below can also clear it
     * after a successful read.
     */
    private void readNextTag() throws IOException {
        try {
            this.tag = EventType2.fromCode(reader.readCode());
            this.timestamp = reader.readLong();
        } catch (EOFException e) {
            this.timestamp = null;
        }

        // The tail of the file may be damaged, so stop close to its recorded length
        if (endOfFileUnreliable && Math.abs(countingStream.getByteCount() - fileLength) < 2048) {
            // With fileLength 100000, the check fires once the byte count is anywhere from 97953
            // to 102047, so the tag and timestamp just read are dropped.
            Log.warn("File " + file.getAbsolutePath() + " reading stopped due to possible corruption of data, " + countingStream.getByteCount() + " / " + fileLength);
            this.timestamp = null;
        }

        // A null tag ends reading the same way end of stream does, by clearing timestamp.
        if (tag == null) {
            Log.error("Feed is corrupted, next tag is null");
            Log.error("Reader is aborting read");
            this.timestamp = null;
        }
    }


    @Override
    public final void readNextRecord() throws IOException {
        switch (tag) {
            case INSTRUMENT_ADDED: {
                String alias = reader.readString();

                InstrumentInfo info = null;
                int version = reader.readCode();
                // Each instrument layout version adds to the one before: version 1 adds symbolId,
                // 2 builds through createInstrumentInfo with isFullSupported false, 3 reads
                // isFullSupported, and 4 also reads commission. An unlisted version reads nothing
                // more and passes a null info to the listener.
                switch (version) {
                    case 0: {
                        String symbol = reader.readString();
                        String exchange = reader.readString();
                        String type = reader.readString();
                        double pips = reader.readDouble();
                        double sizeMultiplier = reader.readDouble();

                        info = new InstrumentInfo(symbol, exchange, type, pips, sizeMultiplier, null, false);
                    }
                    break;
                    case 1: {
                        String symbol = reader.readString();
                        String exchange = reader.readString();
                        String type = reader.readString();
                        double pips = reader.readDouble();
                        double sizeMultiplier = reader.readDouble();
                        String symbolId = reader.readString();

                        info = new InstrumentInfo(symbol, exchange, type, pips, sizeMultiplier, symbolId, false);
                    }
                    break;
                    case 2: {
                        String symbol = reader.readString();
                        String exchange = reader.readString();
                        String type = reader.readString();
                        double pips = reader.readDouble();
                        double sizeMultiplier = reader.readDouble();
                        String symbolId = reader.readString();
                        boolean isFullSupported = false;
                        Double commission = null;

                        info = reader.createInstrumentInfo(symbol,
                            exchange,
                            type,
                            pips,
                            sizeMultiplier,
                            symbolId,
                            isFullSupported,
                            commission
                        );

                    }
                    break;
                    case 3:
                    // Versions 3 and 4 share one layout; version 4 appends a commission double,
                    // while version 3 keeps commission null.
                    case 4: {
                        String symbol = reader.readString();
                        String exchange = reader.readString();
                        String type = reader.readString();
                        double pips = reader.readDouble();
                        double sizeMultiplier = reader.readDouble();
                        String symbolId = reader.readString();
                        boolean isFullSupported = reader.readBoolean();
                        Double commission = null;
                        if (version == 4) {
                            commission = reader.readDouble();
                        }

                        info = reader.createInstrumentInfo(symbol,
                                exchange,
                                type,
                                pips,
                                sizeMultiplier,
                                symbolId,
                                isFullSupported,
                                commission
                        );

                    }
                    break;
                }

                listener.onInstrumentAdded(alias, info);
                break;
            }
            case DEPTH: {
                String alias = reader.readString();
                // Side flag followed by big-endian price and size
                byte[] data = new byte[9];
                reader.readFully(data);
                boolean isBid = data[0] != 0;
                // Both ints are assembled most significant byte first; for example, bytes 00 00 01
                // 2C give 300. A first byte of 0x80 or more gives a negative int.
                int price = ((data[1] & 0xff) << 24) + ((data[2] & 0xff) << 16) + ((data[3] & 0xff) << 8) + (data[4] & 0xff);
                int size = ((data[5] & 0xff) << 24) + ((data[6] & 0xff) << 16) + ((data[7] & 0xff) << 8) + (data[8] & 0xff);

                listener.onDepth(alias, isBid, price, size);
                break;
            }
            case MARKET_MODE: {
                String alias = reader.readString();
                // The market mode is stored as a short and mapped through MarketMode.valueOf.
                MarketMode marketMode = MarketMode.valueOf(reader.readShort());
                this.listener.onMarketMode(alias, marketMode);
                break;
            }
            case TRADE: {
                String alias = reader.readString();
                double price = reader.readDouble();
                int size = reader.readInt();

                TradeInfo tradeInfo = null;

                int version = reader.readCode();
                // Version 0 holds two flags, version 1 adds hasImpact and isNonconstantPrice, and
                // version 2 adds the two trade id strings. An unlisted version reads no flags and
                // passes a null tradeInfo.
                switch (version) {
                    case 0: {
                        boolean isOtc = reader.readBoolean();
                        boolean isBidAggressor = reader.readBoolean();

                        tradeInfo = new TradeInfo(isOtc, isBidAggressor);
                    }
                    break;
                    case 1: {
                        boolean isOtc = reader.readBoolean();
                        boolean isBidAggressor = reader.readBoolean();
                        boolean hasImpact = reader.readBoolean();
                        boolean isNonconstantPrice = reader.readBoolean();

                        tradeInfo = new TradeInfo(isOtc, isBidAggressor, hasImpact, isNonconstantPrice);
                    }
                    break;
                    case 2: {
                        boolean isOtc = reader.readBoolean();
                        boolean isBidAggressor = reader.readBoolean();
                        boolean hasImpact = reader.readBoolean();
                        boolean isNonconstantPrice = reader.readBoolean();
                        String tradeId = reader.readString();
                        String exchangeTradeId = reader.readString();

                        tradeInfo = new TradeInfo(isOtc, isBidAggressor, hasImpact, isNonconstantPrice, tradeId, exchangeTradeId);
                    }
                    break;
                }

                this.listener.onTrade(alias, price, size, tradeInfo);
                break;
            }
            case ORDER_UPDATED: {
                OrderInfoUpdate orderInfoUpdate = null;

                int version = reader.readCode();
                // The two order layouts differ only by the exchange string that version 1 stores
                // after the order type; version 0 passes null for the exchange.
                switch (version) {
                    case 0: {
                        String orderId = reader.readString();
                        String instrumentAlias = reader.readString();
                        boolean isBuy = reader.readBoolean();
                        OrderType type = OrderType.valueOf(reader.readCode());
                        int price = reader.readInt();
                        boolean isActive = reader.readBoolean();
                        int size = reader.readInt();
                        boolean filled = reader.readBoolean();
                        double averageFillPrice = reader.readDouble();
                        boolean hasStopPrice = reader.readBoolean();
                        OrderDuration duration = OrderDuration.valueOf(reader.readCode());
                        boolean hasCancelTime = reader.readBoolean();
                        OrderStatus status = OrderStatus.valueOf(reader.readCode());
                        boolean hasTriggerPrice = reader.readBoolean();
                        double stopPrice = reader.readDouble();
                        boolean hasProtectionPrice = reader.readBoolean();
                        double protectionPrice = reader.readDouble();
                        boolean hasLimitPrice = reader.readBoolean();
                        boolean cancelled = reader.readBoolean();
                        boolean rejected = reader.readBoolean();
                        long placingTime = reader.readLong();
                        boolean useOma = reader.readBoolean();

                        orderInfoUpdate = new OrderInfoUpdate(orderId,
                            instrumentAlias,
                            isBuy,
                            type,
                            null,
                            false,
                            price,
                            isActive,
                            size,
                            filled,
                            averageFillPrice,
                            hasStopPrice,
                            duration,
                            hasCancelTime,
                            status,
                            hasTriggerPrice,
                            stopPrice,
                            hasProtectionPrice,
                            protectionPrice,
                            hasLimitPrice,
                            cancelled,
                            rejected,
                            placingTime,
                            useOma);
                    }
                    break;
                    case 1: {
                        String orderId = reader.readString();
                        String instrumentAlias = reader.readString();
                        boolean isBuy = reader.readBoolean();
                        OrderType type = OrderType.valueOf(reader.readCode());
                        String exchange = reader.readString();
                        int price = reader.readInt();
                        boolean isActive = reader.readBoolean();
                        int size = reader.readInt();
                        boolean filled = reader.readBoolean();
                        double averageFillPrice = reader.readDouble();
                        boolean hasStopPrice = reader.readBoolean();
                        OrderDuration duration = OrderDuration.valueOf(reader.readCode());
                        boolean hasCancelTime = reader.readBoolean();
                        OrderStatus status = OrderStatus.valueOf(reader.readCode());
                        boolean hasTriggerPrice = reader.readBoolean();
                        double stopPrice = reader.readDouble();
                        boolean hasProtectionPrice = reader.readBoolean();
                        double protectionPrice = reader.readDouble();
                        boolean hasLimitPrice = reader.readBoolean();
                        boolean cancelled = reader.readBoolean();
                        boolean rejected = reader.readBoolean();
                        long placingTime = reader.readLong();
                        boolean useOma = reader.readBoolean();

                        orderInfoUpdate = new OrderInfoUpdate(orderId,
                            instrumentAlias,
                            isBuy,
                            type,
                            exchange,
                            false,
                            price,
                            isActive,
                            size,
                            filled,
                            averageFillPrice,
                            hasStopPrice,
                            duration,
                            hasCancelTime,
                            status,
                            hasTriggerPrice,
                            stopPrice,
                            hasProtectionPrice,
                            protectionPrice,
                            hasLimitPrice,
                            cancelled,
                            rejected,
                            placingTime,
                            useOma);
                    }
                    break;
                }

                // toBuilder rebuilds the update with the suffixed order id, and with a suffixed
                // client id only when clientId is non-null. A null orderInfoUpdate from an
                // unlisted version would fail here.
                orderInfoUpdate = orderInfoUpdate.toBuilder()
                        .setOrderId(orderInfoUpdate.orderId.concat(idSuffix))
                        .setClientId(orderInfoUpdate.clientId == null ? null : orderInfoUpdate.clientId.concat(idSuffix)).build();

                // The event carries the timestamp that readNextTag read for this record, not the
                // placingTime field.
                OrderUpdateEvent orderUpdateEvent = new OrderUpdateEvent(orderInfoUpdate, timestamp);
                this.listener.onOrderUpdated(orderUpdateEvent);
                break;
            }
            case ORDER_EXECUTED: {
                ExecutionInfo executionInfo = null;
                int version = reader.readCode();
                // Only version 0 execution records are known; their fields are read in the order
                // order id, size, price, execution id and time.
                switch (version) {
                    case 0:
                        String orderId = reader.readString();
                        int size = reader.readInt();
                        double price = reader.readDouble();
                        String executionId = reader.readString();
                        long executionTime = reader.readLong();

                        executionInfo = new ExecutionInfo(orderId, size, price, executionId, executionTime);
                        break;
                }

                // Both the order id and the execution id get the suffix, so executions keep
                // matching the suffixed order updates.
                executionInfo = executionInfo.toBuilder()
                    .setOrderId(executionInfo.orderId.concat(idSuffix))
                    .setExecutionId(executionInfo.executionId.concat(idSuffix)).build();

                ExecutionReplayInfo executionReplayInfo = new ExecutionReplayInfo(executionInfo, timestamp);
                listener.onOrderExecuted(executionReplayInfo);
                break;
            }

            case USER_DATA: {
                String message = reader.readString();
                byte[] data = reader.readBytes();
                this.listener.onRawData(message, data);
                break;
            }

            case USER_MESSAGE: {
                Object message = null;
                // Only a RESET_DEPTH_USER_MESSAGE with version 0 produces a TimeIntervalConfig.
                // Other cases log a warning and still call onUserMessage with a null message.
                ResetEventType resetEventType = ResetEventType.fromCode(reader.readCode());
                switch (resetEventType) {
                    case RESET_DEPTH_USER_MESSAGE:
                        int version = reader.readCode();
                        switch (version) {
                            case 0: {
                                String alias = reader.readString();
                                int bufferLengthMs = reader.readInt();
                                // The time unit is stored by name, so TimeUnit.valueOf throws
                                // IllegalArgumentException for a name that is not a TimeUnit
                                // constant.
                                TimeUnit timeUnit = TimeUnit.valueOf(reader.readString());
                                boolean isForAllLevels = reader.readBoolean();
                                boolean doClearBook = reader.readBoolean();
                                message = new TimeIntervalConfig(alias, bufferLengthMs, timeUnit, isForAllLevels, doClearBook);
                                break;
                            }
                            default: {
                                Log.warn("Unknown version of RESET_DEPTH_USER_MESSAGE");
                            }
                        }
                        break;
                    default: {
                        Log.warn("Unknown user message type in the file");
                    }
                }
                this.listener.onUserMessage(message);
                break;
            }
            case OLHC: {
                String alias = reader.readString();
                // The file stores open, close, high and low as doubles, and each is rounded to the
                // nearest int; for example, 101.5 becomes 102 and -1.5 becomes -1. YesterdayBar
                // takes them as open, high, low, close.
                int open = (int) Math.round(reader.readDouble());
                int close = (int) Math.round(reader.readDouble());
                int high = (int) Math.round(reader.readDouble());
                int low = (int) Math.round(reader.readDouble());

                YesterdayBar yesterdayBar = new YesterdayBar(alias, open, high, low, close);
                this.listener.onUserMessage(yesterdayBar);
                break;
            }
            // This tag has no body to read, so control goes straight to reading the next tag.
            case DIRECT_TRADE:
                break;
            case ICEBERG: {
                String alias = reader.readString();
                boolean isBid = reader.readBoolean();
                double price = reader.readDouble();
                int size = reader.readInt();
                // IcebergInfo takes size before price, the reverse of the order the file stores
                // them in.
                listener.onUserMessage(new IcebergInfo(alias, isBid, size, price));
                break;
            }
            case MBO_SEND: {
                String alias = reader.readString();
                String orderId = reader.readString();
                // The same 9-byte layout as DEPTH: a side flag, then a big-endian price and size.
                byte[] data = new byte[9];
                reader.readFully(data);
                boolean isBid = data[0] != 0;
                int price = ((data[1] & 0xff) << 24) + ((data[2] & 0xff) << 16) + ((data[3] & 0xff) << 8) + (data[4] & 0xff);
                int size = ((data[5] & 0xff) << 24) + ((data[6] & 0xff) << 16) + ((data[7] & 0xff) << 8) + (data[8] & 0xff);
                this.listener.onMboSend(alias, orderId, isBid, price, size);
                break;
            }
            case MBO_REPLACE: {
                String alias = reader.readString();
                String orderId = reader.readString();
                // Replace records store only price and size, 8 bytes in all, with no side flag.
                byte[] data = new byte[8];
                reader.readFully(data);
                int price = ((data[0] & 0xff) << 24) + ((data[1] & 0xff) << 16) + ((data[2] & 0xff) << 8) + (data[3] & 0xff);
                int size = ((data[4] & 0xff) << 24) + ((data[5] & 0xff) << 16) + ((data[6] & 0xff) << 8) + (data[7] & 0xff);
                this.listener.onMboReplace(alias, orderId, price, size);
                break;
            }
            case MBO_CANCEL: {
                String alias = reader.readString();
                String orderId = reader.readString();
                this.listener.onMboCancel(alias, orderId);
                break;
            }
            default:
                // An unhandled tag throws before readNextTag is reached, so tag and timestamp
                // still describe the failed record.
                throw new IllegalStateException("Unknown tag read: " + tag);
        }

        readNextTag();
    }

    @Override
    public final void close() throws IOException {
        // Closes the BinaryReader that wraps the opened file stream.
        reader.close();
    }
}

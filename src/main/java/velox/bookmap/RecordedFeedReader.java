/*
 * Replays a recorded binary market-data file as listener callbacks, one record at a time. The
 * constructor opens the file, checks the header marker and version, reads the start time and
 * source info, then reads the first record's tag and time. Each processNextRecord call decodes the
 * payload for the current tag, hands it to the listener and reads the next tag and time, so a
 * record is laid out as tag, time, payload. lastTime turning null marks the end of readable data,
 * whether from end of file, the length guard or a null tag.
 */
package velox.bookmap;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.CountingInputStream;

import velox.api.layer1.common.Log;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.MarketMode;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.TradeInfo;

public class RecordedFeedReader extends OrdersFileReader {

    /**
     * Appended to each order, client and execution id read from the file.
     */
    private final String idSuffix;
    /**
     * Tag of the record whose payload is read next; advance sets it before that payload is
     * consumed.
     */
    private volatile EventType2 currentTag;
    private RecordReader dataInput;
    /**
     * Set when file-length metadata reports 0. advance then stops reading within 2048 bytes of the
     * file's end.
     */
    private boolean possiblyCorrupted = false;
    /**
     * Set by the wrapper function handed to FileOpener. advance compares its byte count with
     * fileLength.
     */
    private CountingInputStream countingStream;
    private final long fileLength;

    public RecordedFeedReader(DepthCallback listener, File file, ReadOptions sr, String idSuffix)
            throws IOException, RecordingException {
        this(listener, file, sr, idSuffix, true);
    }

    public RecordedFeedReader(DepthCallback listener, File file, ReadOptions sr, String idSuffix, boolean readFrom2)
            throws IOException, RecordingException {
        super(listener, file, sr);

        // A null options argument is replaced with defaults, in both the local and the inherited
        // field, before the file is opened and its metadata read.
        if (sr == null) {
            sr = new ReadOptions();
            this.sr = sr;
        }
        fileLength = file.length();

        this.idSuffix = idSuffix;
        InputStream is = FileOpener.open(file, sr, BuildConfig.BUFFER_SIZE,
                BuildConfig.READ_AHEAD_SIZE, is2 -> {
                    countingStream = new CountingInputStream(is2);
                    return countingStream;
                });
        dataInput = new RecordReader(is, readFrom2);

        // Only two header and version combinations are accepted: the first marker with versions 0
        // to 7, and the second with version 0 only. Anything else closes the input and throws
        // RecordingException.
        String header = dataInput.readString(BookmapRecorder.MARKER_LENGTH);
        int version = dataInput.readInt();

        if (   ( "[Bookmap L1 recorder 89414658]".equals(header) && 0 <= version && version <= 7 )
                || ( "[Bookmap L1 recorder 64279953]".equals(header) && version == 0 )) {
            // The header's time becomes lastTime and is also passed along with the source info.
            lastTime = dataInput.readLong();

            setSourceInfo(dataInput.readNullableString(), lastTime);

            Long fileLengthMetadataValue = null;
            // If several FileLengthMetadata entries are present, the last one wins.
            for (MetadataEntry entry : sr.getMetadataEntries()) {
                if (entry instanceof FileLengthMetadata) {
                    fileLengthMetadataValue = ((FileLengthMetadata) entry).getFileLength();
                }
            }
            if (fileLengthMetadataValue != null && fileLengthMetadataValue == 0) {
                Log.warn("File version " + version + ", fileLengthMetadataValue = "
                        + fileLengthMetadataValue + ", will not read end of file");
                possiblyCorrupted = true;
            }
        } else {
            dataInput.close();
            throw new RecordingException();
        }

        // Reads the first tag and time so that processNextRecord can dispatch at once.
        advance();
    }

    /**
     * On EOF, including EOF between tag and time, lastTime becomes null while currentTag keeps its
     * last value. With the guard on, a 100000-byte file stops once 97953 bytes have been counted,
     * since |97953 - 100000| = 2047 < 2048.
     */
    private void advance() throws IOException {
        try {
            currentTag = readTag();
            lastTime = dataInput.readLong();
        } catch (EOFException eof) {
            lastTime = null;
        }

        if (possiblyCorrupted && Math.abs(countingStream.getByteCount() - fileLength) < 2048) {
            Log.warn("File " + file.getAbsolutePath() + " reading stopped due to possible corruption of data, "
                             + countingStream.getByteCount() + " / " + fileLength);
            lastTime = null;
        }
        // A tag code that EventType2.fromCode maps to null ends reading rather than being
        // dispatched.
        if (currentTag == null) {
            Log.error("Feed is corrupted, next tag is null");
            Log.error("Reader is aborting read");
            lastTime = null;
        }
    }

    public EventType2 readTag() throws IOException {
        return EventType2.fromCode( dataInput.readTag() );
    }

    private void readTrade()
            throws IOException
    {
        String alias = dataInput.readNullableString();
        double price = dataInput.readDouble();
        int size = dataInput.readInt();
        TradeInfo ti = dataInput.readTradeInfo();
        listener.onTrade(alias, price, size, ti);
    }

    private void readUserMessage()
            throws IOException
    {
        String alias = dataInput.readNullableString();
        // The fields are read as side, price and volume, but IcebergInfo takes volume before
        // price.
        boolean isBid = dataInput.readBoolean();
        double price = dataInput.readDouble();
        int volume = dataInput.readInt();
        IcebergInfo ii = new IcebergInfo(alias, isBid, volume, price);
        listener.onUserMessage(ii);
    }

    private void readDepth()
            throws IOException
    {
        String alias = dataInput.readNullableString();
        // After the alias come 9 bytes: a side byte, where any nonzero value means bid, then price
        // and size.
        byte[] bytes = new byte[9];
        dataInput.readFully(bytes);
        boolean isBid = (0 != bytes[0]);
        // Bytes 1-4 and 5-8 are big-endian 32-bit ints. Masking with 0xFF stops sign extension, so
        // bytes 00 00 01 FF give 511 rather than 255.
        int price = ((0xFF & bytes[1]) << 24) + ((0xFF & bytes[2]) << 16)
                + ((0xFF & bytes[3]) << 8) + ((0xFF & bytes[4]) << 0);
        int size = ((0xFF & bytes[5]) << 24) + ((0xFF & bytes[6]) << 16)
                + ((0xFF & bytes[7]) << 8) + ((0xFF & bytes[8]) << 0);

        listener.onDepth(alias, isBid, price, size);
    }

    private void readMboSend() throws IOException {
        String symbol = dataInput.readNullableString();
        String orderId = dataInput.readNullableString();
        byte[] bytes = new byte[9];
        dataInput.readFully(bytes);

        boolean isBid = (0 != bytes[0]);

        int price = ((0xFF & bytes[1]) << 24) + ((0xFF & bytes[2]) << 16)
                + ((0xFF & bytes[3]) << 8) + ((0xFF & bytes[4]) << 0);
        int size = ((0xFF & bytes[5]) << 24) + ((0xFF & bytes[6]) << 16)
                + ((0xFF & bytes[7]) << 8) + ((0xFF & bytes[8]) << 0);

        listener.onMboSend(symbol, orderId, isBid, price, size);
    }

    private void readMboReplace() throws IOException {
        String symbol = dataInput.readNullableString();
        String orderId = dataInput.readNullableString();
        // A replace carries no side byte, only price and size in 8 bytes.
        byte[] bytes = new byte[8];
        dataInput.readFully(bytes);

        int price = ((0xFF & bytes[0]) << 24) + ((0xFF & bytes[1]) << 16)
                + ((0xFF & bytes[2]) << 8) + ((0xFF & bytes[3]) << 0);
        int size = ((0xFF & bytes[4]) << 24) + ((0xFF & bytes[5]) << 16)
                + ((0xFF & bytes[6]) << 8) + ((0xFF & bytes[7]) << 0);

        listener.onMboReplace(symbol, orderId, price, size);
    }

    private void readMboCancel() throws IOException {
        String symbol = dataInput.readNullableString();
        String orderId = dataInput.readNullableString();

        listener.onMboCancel(symbol, orderId);
    }

    private void readMarketMode() throws IOException {
        String alias = dataInput.readNullableString();
        // The mode is stored as a short code and converted by MarketMode.valueOf.
        MarketMode marketMode = MarketMode.valueOf(dataInput.readShort());
        listener.onMarketMode(alias, marketMode);
    }

    private void readInstrumentAdded() throws IOException {
        String alias = dataInput.readNullableString();
        InstrumentInfo instrumentInfo = dataInput.readInstrumentInfo();
        listener.onInstrumentAdded(alias, instrumentInfo);
    }

    private void readOrderUpdated() throws IOException {
        OrderInfoUpdate oiu = dataInput.readOrderInfoUpdate();
        // The order id is always suffixed, while a null client id stays null.
        OrderInfoUpdate oiu2 = oiu.toBuilder()
                .setOrderId(oiu.orderId.concat(idSuffix))
                .setClientId(oiu.clientId == null ? null : oiu.clientId.concat(idSuffix))
                .build();

        // lastTime still holds this record's own time, read before the payload. That holds only
        // because advance runs after dispatch.
        ForcedOrderInfoUpdate foiu = new ForcedOrderInfoUpdate(oiu2, lastTime);
        listener.onOrderUpdated(foiu);
    }

    private void readOrderExecuted() throws IOException {
        ExecutionInfo ei = dataInput.readExecutionInfo();
        ExecutionInfo ei2 = ei.toBuilder()
                .setOrderId(ei.orderId.concat(idSuffix))
                .setExecutionId(ei.executionId.concat(idSuffix))
                .build();

        ForcedExecutionInfo fei = new ForcedExecutionInfo(ei2, lastTime);
        listener.onOrderExecuted(fei);
    }

    private void readUserData() throws IOException {
        String alias = dataInput.readNullableString();
        byte[] data = dataInput.readByteArray();
        listener.onUserBytes(alias, data);
    }

    private void readUserObject() throws IOException {
        Object obj = dataInput.readUserMessage();
        listener.onUserMessage(obj);
    }

    private void readOlhc() throws IOException {
        String alias = dataInput.readNullableString();
        // The values are stored as open, close, high, low but passed to BarMessage as open, high,
        // low, close. Math.round rounds halves up, so 101.5 becomes 102 and -101.5 becomes -101.
        int open = (int) Math.round(dataInput.readDouble());
        int close = (int) Math.round(dataInput.readDouble());
        int high = (int) Math.round(dataInput.readDouble());
        int low = (int) Math.round(dataInput.readDouble());

        BarMessage msg = new BarMessage(alias, open, high, low, close);
        listener.onUserMessage(msg);
    }

    @Override
    public void processNextRecord() throws IOException {
        // Each case must consume its whole payload, because advance reads the next tag from
        // wherever the stream stands.
        switch (currentTag) {
            case INSTRUMENT_ADDED: readInstrumentAdded(); break;
            case DEPTH: readDepth(); break;
            case MARKET_MODE: readMarketMode(); break;
            case TRADE: readTrade(); break;
            case ORDER_UPDATED: readOrderUpdated(); break;
            case ORDER_EXECUTED: readOrderExecuted(); break;
            case USER_DATA: readUserData(); break;
            case USER_MESSAGE: readUserObject(); break;
            case OLHC: readOlhc(); break;
            // No payload is read for this tag; the next tag is read right after its time.
            case DIRECT_TRADE: break;
            case ICEBERG: readUserMessage();  break;
            case MBO_SEND: readMboSend(); break;
            case MBO_REPLACE: readMboReplace(); break;
            case MBO_CANCEL: readMboCancel(); break;
            // A tag without a case throws here instead of being skipped, since its payload size is
            // not known.
            default: throw new IllegalStateException("Unknown tag read: " + currentTag);
        }
        advance();
    }

    @Override
    public void close() throws IOException {
        dataInput.close();
    }
}

/*
 * Reads a gzip-compressed text recording. The first line names a version and an exchange, and each
 * later line holds a timestamp and a message separated by " | ". The constructor sends one
 * PairConfig per configured pair to the listener and builds one ExchangeReader for the exchange
 * type. That reader reads one message ahead, so lastTime names the pending record. The constructor
 * then pushes each pair's pips and size multiplier into the reader. processNextRecord hands the
 * pending record to the exchange's processor before reading the next one.
 */
package velox.bookmap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.SystemTextMessageType;
import velox.api.layer1.providers.cryptoexchange.GdaxRawInstrumentsHolder;

public class RecordedFileReader extends OrdersFileReader implements OrdersReader {

    /**
     * One reader per exchange format: advance processes the message read ahead and reads the next,
     * and handleEvent applies a pair's pips and size multiplier.
     */
    interface ExchangeReader {
        void advance() throws IOException;
        void close() throws IOException;
        void handleEvent(ExchangeConfig.Instrument pair, PipsSizeMultiplierInfo update);
    }

    /**
     * Parsed header line; the constructor fills in exchangeType after resolving the exchange name.
     */
    class ExchangeInfo {
        public String exchange;
        public String version;
        public ExchangeConfig.Exchange exchangeType;

        @Override
        public String toString() {
            return "ExchangeInfo [exchange=" + exchange + ", version=" + version + "]";
        }
    }

    /**
     * Filters lines by channel: channels of known pairs are kept, and others are remembered as
     * ignored so each unknown channel is looked up only once.
     */
    class OkexReader implements ExchangeReader {
        protected BufferedReader reader;
        protected MessageBase current;
        OkexReader(BufferedReader reader, DepthCallback listener, ExchangeInfo exchangeInfo) throws IOException {
            this.reader = reader;
            this.exchangeInfo = exchangeInfo;

            ignoredChannels = new HashSet<>();
            activeChannels = new HashSet<>();

            // Aliases come from both the configured currency pairs and every pair OkexCurrencyPair
            // lists; only the latter also seed the active channels.
            Set<String> aliases = new HashSet<>();

            ExchangeConfig.CurrencyPair[] currencyPairs = exchangeInfo.exchangeType.currencyPairs;
            for(ExchangeConfig.CurrencyPair currencyPair: currencyPairs) {
                aliases.add(currencyPair.toAlias());
            }


            Set<OkexCurrencyPair> pairs = OkexCurrencyPair.getAll();
            for(OkexCurrencyPair pair: pairs) {
                aliases.add(pair.getAlias());
                activeChannels.addAll(pair.getChannels());
            }


            processor = new OkexDataProcessor(listener, listener, exchangeInfo.exchangeType, aliases);
            // Each listed pair's multipliers are set by alias before the first message is read.
            for(OkexCurrencyPair pair: pairs) {
                processor.setPipsSizeMultiplierByAlias(pair.getAlias(), pair.getPipsSizeMultiplierInfo());
            }
            readNext();
        }
        private ProviderBase processor;
        private ExchangeInfo exchangeInfo;
        private Set<String> ignoredChannels;
        private Set<String> activeChannels;

        @Override
        public void advance() throws IOException {
            processor.process(current);
            readNext();
        }

        @Override
        public void handleEvent(ExchangeConfig.Instrument pair, PipsSizeMultiplierInfo update) {
            processor.setPipsSizeMultiplier(pair, update);
        }

        /**
         * Skips lines until one whose channel is active or maps to a configured pair; end of input
         * sets current and lastTime to null.
         */
        public void readNext() throws IOException {

            while(true) {
                String line = reader.readLine();
                if(line == null) {
                    current = null;
                    lastTime = null;
                    break;
                }

                // A message that itself contains " | " gives more than two fields and is logged as
                // broken and skipped.
                String[] parts = line.split(" \\| ");

                if(parts.length == 2) {

                    String message = parts[1];

                    long time = parseTimestamp(parts[0], exchangeInfo);

                    MessageBase msg = processor.parseMessage(time, message);
                    // Messages of other types leave channel null and go through the same lookups
                    // with null.
                    String channel = null;
                    if(msg instanceof OkCoinMessage.OkCoinChannelAccepted) {
                        channel = ((OkCoinMessage.OkCoinChannelAccepted) msg).data.channel;
                    } else if(msg instanceof OkCoinMessage.OkCoinDepthSequence) {
                        channel = ((OkCoinMessage.OkCoinDepthSequence)msg).channel;
                    } else if(msg instanceof OkCoinMessage.OkCoinTradeSequence) {
                        channel = ((OkCoinMessage.OkCoinTradeSequence)msg).channel;
                    }

                    // Ignored channels are tested first, then active ones; only an unseen channel
                    // costs a pair lookup.
                    if (ignoredChannels.contains(channel)) {
                        continue;
                    } else if(activeChannels.contains(channel)) {
                        current = msg;
                        lastTime = current.timestamp;
                        break;
                    }

                    ExchangeConfig.CurrencyPair currencyPair =  exchangeInfo.exchangeType.getCurrencyPairByRawAlias(channel);

                    if(currencyPair != null) {
                        activeChannels.add(channel);
                        current = msg;
                        lastTime = current.timestamp;
                        break;
                    } else {
                        ignoredChannels.add(channel);
                    }
                } else {
                    Log.info("broken line " + line);
                }
            }
        }

        @Override
        public void close() throws IOException {
            reader.close();
        }
    }

    /**
     * Holds back out-of-sequence messages per pair and replays them after the next processed
     * message of that pair, dropping any that are still out of sequence.
     */
    class GdaxReader implements ExchangeReader {
        protected BufferedReader reader;
        protected MessageBase current;
        private ExchangeInfo exchangeInfo;
        private GdaxBookSync dataHandler;
        /**
         * Out-of-sequence messages waiting per pair; a pair's whole list is removed once it has
         * been replayed.
         */
        private Map<ExchangeConfig.Instrument, LinkedList<GdaxMessage>> pendingByPair;

        public GdaxReader(BufferedReader reader, DepthCallback listener, ExchangeInfo exchangeInfo) throws IOException {
            this.reader = reader;
            this.exchangeInfo = exchangeInfo;
            // The callback posts the data-lost text only the first time it runs.
            dataHandler = new GdaxBookSync(new Runnable() {

                boolean firstLoss = true;

                @Override
                public void run() {
                    if(firstLoss) {
                        listener.onSystemTextMessage("Data lost, sequence invalid", SystemTextMessageType.UNCLASSIFIED);
                        firstLoss = false;
                    }
                }
            });
            // These casts require the listener to implement both listener interfaces, otherwise
            // construction throws ClassCastException.
            dataHandler.addDataListener((Layer1ApiDataListener)listener);
            dataHandler.addInstrumentListener((Layer1ApiInstrumentListener)listener);
            pendingByPair = new HashMap<>();
            readNext();
        }

        @Override
        public void advance() throws IOException {
            dataHandler.process(current);

            // current must be a GdaxMessage here; the pending list for its pair is drained right
            // after it is processed.
            ExchangeConfig.Instrument pair = ((GdaxMessage) current).currencyPair;

            if(pair != null) {
                LinkedList<GdaxMessage> list = pendingByPair.get(pair);
                if(list != null) {
                    for(GdaxMessage msg : list) {
                        // Pending messages still out of sequence are dropped along with the list.
                        if(dataHandler.isValidSequence(msg)) {
                            dataHandler.process((MessageBase) msg);
                        }
                    }
                    pendingByPair.remove(pair);
                }
            }
            readNext();
        }

        public void readNext() throws IOException {
            String line;
            // Returns after the first line that yields a current message; invalid two-field
            // messages are queued and reading continues.
            while ((line = reader.readLine()) != null) {
                try {
                    String[] parts = line.split(" \\| ");
                    long time = parseTimestamp(parts[0], exchangeInfo);


                    // A one-field line fails at parts[1] and, like any RuntimeException here, ends
                    // reading with a broken-line IOException.
                    String message = parts[1];
                    if(parts.length == 2) {
                        GdaxMessage gdaxMsg = dataHandler.buildValidMessage(time, message);
                        if(gdaxMsg.valid) {
                            current = gdaxMsg;
                        } else {
                            queuePending(gdaxMsg.currencyPair,  gdaxMsg);
                            continue;
                        }
                        lastTime = gdaxMsg.timestamp;
                    } else if(parts.length == 3) {
                        String base64Packet = parts[2];
                        GdaxMessage gdaxMsg = dataHandler.createSnapshot(time, message, base64Packet);
                        disablePair(gdaxMsg.currencyPair);
                        current = gdaxMsg;
                        lastTime = gdaxMsg.timestamp;
                    } else {
                        throw new IllegalArgumentException(parts.length + " fields");
                    }
                } catch (RuntimeException e) {
                    throw brokenLine(line, e);
                }
                return;
            }
            current = null;
            lastTime = null;
        }

        /**
         * Pairs are enabled by default; a snapshot disables them and nothing in this class
         * re-enables them.
         */
        Map<ExchangeConfig.Instrument, Boolean> pairEnabled = new HashMap<>();

        private void disablePair(ExchangeConfig.Instrument currencyPair) {
            pairEnabled.put(currencyPair, false);
        }

        private void queuePending(ExchangeConfig.Instrument pair, GdaxMessage msg) {
            // Messages with no pair, or for a pair disabled by a snapshot, are dropped.
            if(pair == null || !(pairEnabled.getOrDefault(pair, true))) {
                return;
            }

            LinkedList<GdaxMessage> list = pendingByPair.get(pair);
            if(list != null) {
                list.add(msg);
            } else {
                list = new LinkedList<>();
                list.add(msg);
                pendingByPair.put(pair, list);
            }
        }

        @Override
        public void close() throws IOException {
            reader.close();
        }

        @Override
        public void handleEvent(ExchangeConfig.Instrument pair, PipsSizeMultiplierInfo update) {
            // GDAX messages name their instrument from the exchange's product list: the same product there
            GdaxRawInstrumentsHolder.GdaxRawInstrument product = GdaxRawInstrumentsHolder.getInstance().instrumentsById
                    .get(pair.currencyPair.toGdaxProductId());
            // Pairs whose product id is missing from the holder get no multiplier update.
            if (product != null) {
                dataHandler.setPipsSizeMultiplier(new ExchangeConfig.Instrument(product), update);
            }
        }
    }

    /**
     * Reads exactly one line per step with no filtering; a line that fails to parse ends reading
     * with a broken-line IOException.
     */
    class BitfinexReader implements ExchangeReader {
        protected BufferedReader reader;
        protected MessageBase current;
        BitfinexReader(BufferedReader reader, DepthCallback listener, ExchangeInfo exchangeInfo) throws IOException {
            this.reader = reader;
            processor = new OrderBookDataProcessor(listener, listener, exchangeInfo.exchangeType);
            this.exchangeInfo = exchangeInfo;
            readNext();
        }
        private ProviderBase processor;
        private ExchangeInfo exchangeInfo;


        @Override
        public void advance() throws IOException {
            processor.process(current);
            readNext();
        }

        public void readNext() throws IOException {

            String line = reader.readLine();
            if(line != null) {
                try {
                    String[] parts = line.split(" \\| ");
                    long time = parseTimestamp(parts[0], exchangeInfo);
                    String message = parts[1];
                    current = processor.parseMessage(time, message);
                } catch (RuntimeException e) {
                    throw brokenLine(line, e);
                }
                // lastTime comes from the parsed message, not directly from the line's timestamp
                // field.
                lastTime = current.timestamp;
            } else {
                current = null;
                lastTime = null;
            }
        }

        @Override
        public void close() throws IOException {
            reader.close();
        }

        @Override
        public void handleEvent(ExchangeConfig.Instrument pair, PipsSizeMultiplierInfo update) {
            processor.setPipsSizeMultiplier(pair, update);
        }
    }

    /**
     * Same line handling as BitfinexReader, with a CacheBookProvider as the processor.
     */
    class BitmexReader implements ExchangeReader {
        protected BufferedReader reader;
        protected MessageBase current;
        BitmexReader(BufferedReader reader, DepthCallback listener, ExchangeInfo exchangeInfo) throws IOException {
            this.reader = reader;
            processor = new CacheBookProvider(listener, listener, exchangeInfo.exchangeType);
            this.exchangeInfo = exchangeInfo;
            readNext();
        }
        private ProviderBase processor;
        private ExchangeInfo exchangeInfo;

        @Override
        public void advance() throws IOException {
            processor.process(current);
            readNext();
        }

        public void readNext() throws IOException {

            String line = reader.readLine();
            if(line != null) {
                try {
                    String[] parts = line.split(" \\| ");
                    long time = parseTimestamp(parts[0], exchangeInfo);
                    String message = parts[1];
                    current = processor.parseMessage(time, message);
                } catch (RuntimeException e) {
                    throw brokenLine(line, e);
                }
                lastTime = current.timestamp;
            } else {
                current = null;
                lastTime = null;
            }
        }

        @Override
        public void close() throws IOException {
            reader.close();
        }

        @Override
        public void handleEvent(ExchangeConfig.Instrument pair, PipsSizeMultiplierInfo update) {
            processor.setPipsSizeMultiplier(pair, update);
        }
    }

    /**
     * Set once by the constructor's switch on exchange type.
     */
    private ExchangeReader recordReader;

    /** A line the reader can't take ends the reading, naming the line */
    private static IOException brokenLine(String line, RuntimeException e) {
        return new IOException("broken line " + line, e);
    }

    /**
     * Order matters: the header first, then the pair configs to the listener, then the reader,
     * which reads the first message, and only then the multipliers, since handleEvent needs the
     * reader.
     */
    public RecordedFileReader(DepthCallback listener, File file, ReadOptions options) throws IOException {
        super(listener, file, options);

        // The whole file must be gzip; a plain file fails here with IOException, which the factory
        // takes as a wrong format.
        GZIPInputStream gzipStream = new GZIPInputStream(new FileInputStream(file));
        BufferedReader reader = new BufferedReader(new InputStreamReader(gzipStream));

        ExchangeInfo exchangeInfo = readHeader(reader);
        ExchangeConfig.Exchange exchangeType = ExchangeConfig.Exchange.getExchangeFromJson(exchangeInfo.exchange);
        exchangeInfo.exchangeType = exchangeType;

        Log.info("exchange reading started " + exchangeInfo);

        // Each PairConfig is built with a no-op callback; after the listener has seen the array,
        // getPipsSizeMultiplierInfo is read back from each one below.
        PairConfig[] pairConfigs = Arrays.stream(exchangeType.currencyPairs).map(
                pair -> new PairConfig(exchangeType, new ExchangeConfig.Instrument(pair), i -> {})
        ).toArray(PairConfig[]::new);
        listener.onUserMessage(pairConfigs);

        switch(exchangeType) {
        case OKEX:
            recordReader = new OkexReader(reader, listener, exchangeInfo);
            break;
        case GDAX:
            recordReader = new GdaxReader(reader, listener, exchangeInfo);
            break;
        case BITFINEX:
            recordReader = new BitfinexReader(reader, listener, exchangeInfo);
            break;
        case BITMEX:
            recordReader = new BitmexReader(reader, listener, exchangeInfo);
            break;
        }

        for (PairConfig pairConfig: pairConfigs) {
            PipsSizeMultiplierInfo info = pairConfig.getPipsSizeMultiplierInfo();
            if (info == null) {
                // nobody answered the choice: the pair's defaults, as the configuration window preselects them
                ExchangeConfig.Instrument pair = pairConfig.getCurrencyPair();
                info = new PipsSizeMultiplierInfo(pair.getDefaultPricePips(), pair.getDefaultSizeMultiplier());
            }
            // Applied after the reader's constructor has already parsed the first message, so that
            // message was parsed before any of these multipliers were set.
            recordReader.handleEvent(pairConfig.getCurrencyPair(), info);
        }

        // Start time is the first pending record's timestamp, or null for a file with no usable
        // line.
        setSourceInfo("REC", lastTime);
    }

    /**
     * The header line is "version | exchange"; a first field exactly 13 characters long is read as
     * version "0". An empty file makes readLine return null and fails with NullPointerException,
     * which the factory also treats as a wrong format.
     */
    private ExchangeInfo readHeader(BufferedReader reader) throws IOException {
        ExchangeInfo exchangeInfo = new ExchangeInfo();
        String[] parts = reader.readLine().split(" \\| ");

        exchangeInfo.version = parts[0];

        if(exchangeInfo.version.length() == 13) {
            exchangeInfo.version = "0";
        }
        exchangeInfo.exchange = parts[1];
        return exchangeInfo;
    }

    @Override
    public void close() throws IOException {
        recordReader.close();
    }


    @Override
    public void processNextRecord() throws IOException {
        // Each call processes exactly the record lastTime described, then reads the next one.
        recordReader.advance();
    }

    /**
     * Version "1" timestamps are ISO-8601 with an offset and keep nanosecond precision; every
     * other version uses epoch milliseconds, e.g. "1500" becomes 1,500,000,000 ns.
     */
    private long parseTimestamp(String str, ExchangeInfo header) {
        if("1".equals(header.version)) {
            OffsetDateTime date = OffsetDateTime.parse(str);


            // Seconds and nano-of-second are added separately so no precision is lost.
            return TimeUnit.SECONDS.toNanos(date.toInstant().getEpochSecond()) + date.toInstant().getNano();
        } else {
            return TimeUnit.MILLISECONDS.toNanos(Long.parseLong(str));
        }
    }
}

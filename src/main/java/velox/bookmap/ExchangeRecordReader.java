/*
 * Replays a gzip-compressed recording of exchange messages by handing parsed messages to a
 * listener one at a time. The constructor reads a header line holding a version and an exchange
 * name. It announces the exchange's currency pairs and picks one of five per-exchange decoders,
 * which all read from the same opened line reader. Each decoder keeps one parsed message of
 * lookahead: readNext parses the next usable line into pending and copies its time into the
 * inherited timestamp field, and advance delivers pending before reading again. processNext and
 * close forward to the chosen decoder, and at end of input pending and timestamp both become null.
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

import velox.api.layer1.common.Log;
import velox.api.layer1.data.SystemTextMessageType;

/**
 * Reads gzip-compressed exchange recordings, one "timestamp | message" entry per line.
 */
public final class ExchangeRecordReader extends ReaderModule implements RecordSource {

    /**
     * The per-exchange decoder chosen in the constructor; every processNext and close call goes
     * through it. Inside the constructor the local BufferedReader of the same name shadows this
     * field, so only this.reader refers to it there.
     */
    private RecordDecoder reader;

    public ExchangeRecordReader(NoOpLayer1Listener listener, File file, FileSettings fileSettings) throws IOException {
        super(listener, file, fileSettings);
        // The stream stays open after the constructor returns: the chosen decoder reads the
        // remaining lines from it and closes it in closeReader.
        BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file))));

        final ExchangeInfo exchangeInfo = new ExchangeInfo();

        //read exchange from first line
        final String[] firstLine = reader.readLine().split(" \\| ");
        // Header fields are separated by " | " (the pipe is escaped because split takes a regex);
        // field 0 is the version and field 1 is the exchange name.
        exchangeInfo.version = firstLine[0];

        // A first field exactly 13 characters long is stored as version "0". Any version other
        // than "1" makes the decoders read record times as epoch milliseconds rather than as ISO
        // date-times.
        if (exchangeInfo.version.length() == 13) {
            exchangeInfo.version = "0";
        }

        exchangeInfo.exchangeName = firstLine[1];
        exchangeInfo.exchange = ProviderExchange.getExchangeFromJson(exchangeInfo.exchangeName);

        Log.info("exchange reading started " + exchangeInfo);

        // Creates one subscription per currency pair of the exchange, each with a callback that
        // ignores multiplier info. The same array is announced to the listener and later
        // subscribed on the decoder.
        InstrumentSubscription[] pairs = Arrays.stream(exchangeInfo.exchange.currencyPairs).map(
                p -> new InstrumentSubscription(exchangeInfo.exchange,
                        new InstrumentReference(p),
                        multiplierInfo -> {}
                )).toArray(InstrumentSubscription[]::new);

        //ask data provider to load specific pairs
        listener.onUserMessage(pairs);

        // Each decoder constructor already reads the first record after the header, so once this
        // switch finishes the inherited timestamp holds that record's time, or null if no record
        // follows.
        switch (exchangeInfo.exchange) {
            case OK_COIN:
                this.reader = new OkCoinDecoder(reader, listener, exchangeInfo);
                break;
            case OKEX:
                this.reader = new OkexDecoder(reader, listener, exchangeInfo);
                break;
            case GDAX:
                this.reader = new GdaxDecoder(reader, listener, exchangeInfo);
                break;
            case BITFINEX:
                this.reader = new BitfinexDecoder(reader, listener, exchangeInfo);
                break;
            case BITMEX:
                this.reader = new BitmexDecoder(reader, listener, exchangeInfo);
                break;
        }

        // Subscriptions reach the decoder after the first record has been parsed but before
        // processNext delivers it.
        for (InstrumentSubscription instrumentSubscription : pairs) {
            this.reader.subscribe(instrumentSubscription.getCurrencyPair(), instrumentSubscription.getPipsSizeMultiplierInfo());
        }

        // Relies on the timestamp set while the decoder was constructed, so this call must stay
        // after the switch.
        setSourceInfo("REC", timestamp);
    }

    @Override
    public void close() throws IOException {
        reader.closeReader();
    }

    @Override
    public void processNext() throws IOException {
        // Delivers the message parsed by the previous call, or by the decoder's constructor, and
        // then parses the next one.
        reader.advance();
    }

    /**
     * Parses each line with an OrderBookHandler2 and keeps the result in pending until advance
     * hands it back to the same handler for delivery.
     */
    final class BitfinexDecoder implements RecordDecoder {
        private ListenerBroadcaster decoder;
        private BufferedReader reader;
        /**
         * The message parsed ahead of delivery; it is null once the input is exhausted.
         */
        private BookMessage pending;
        private ExchangeInfo exchangeInfo;

        public BitfinexDecoder(BufferedReader reader, NoOpLayer1Listener listener, ExchangeInfo exchangeInfo) throws IOException {
            this.reader = reader;
            this.decoder = new OrderBookHandler2(listener, listener, exchangeInfo.exchange);
            this.exchangeInfo = exchangeInfo;

            // Reading one record here primes the lookahead, so the outer timestamp is known before
            // the first advance.
            readNext();
        }

        @Override
        public void advance() throws IOException {

            decoder.handleParsed(pending);

            readNext();
        }

        private void readNext() throws IOException {
            String line;
            if ((line = reader.readLine()) != null) {

                final String[] splitLine = line.split(" \\| ");

                // Version "1" parses field 0 as an ISO offset date-time and adds its whole
                // seconds, in nanoseconds, to its nanosecond fraction: "1970-01-01T00:00:01.5Z"
                // gives 1_000_000_000 + 500_000_000 = 1_500_000_000. Any other version reads epoch
                // milliseconds, so "1500" gives the same 1_500_000_000.
                final long timestamp = "1".equals(exchangeInfo.version)
                        ? TimeUnit.SECONDS.toNanos(OffsetDateTime.parse(splitLine[0]).toInstant().getEpochSecond()) + OffsetDateTime.parse(splitLine[0]).toInstant().getNano()
                        : TimeUnit.MILLISECONDS.toNanos(Long.parseLong(splitLine[0]));

                final String raw = splitLine[1];

                pending = this.decoder.parseMessage(timestamp, raw);
                // The outer timestamp takes the parsed message's own time, not the value computed
                // above, and always describes the next message to be delivered.
                ExchangeRecordReader.this.timestamp = pending.timestamp;
            } else {
                // Null pending and a null timestamp mark the end of the recording.
                pending = null;
                ExchangeRecordReader.this.timestamp = null;
            }
        }

        @Override
        public void closeReader() throws IOException {
            reader.close();
        }

        @Override
        public void subscribe(InstrumentReference pair, PipsSizeMultiplierInfo pipsMultiplierInfo) {
            decoder.handleSubscribe(pair, pipsMultiplierInfo);
        }
    }

    /**
     * Uses the same lookahead scheme as BitfinexDecoder, but parses and delivers through a
     * TableDataHandler.
     */
    final class BitmexDecoder implements RecordDecoder {
        private ListenerBroadcaster decoder;
        private BufferedReader reader;
        private BookMessage pending;
        private ExchangeInfo exchangeInfo;

        public BitmexDecoder(BufferedReader reader, NoOpLayer1Listener listener, ExchangeInfo exchangeInfo) throws IOException {
            this.reader = reader;
            this.decoder = new TableDataHandler(listener, listener, exchangeInfo.exchange);
            this.exchangeInfo = exchangeInfo;

            readNext();
        }

        @Override
        public void advance() throws IOException {

            decoder.handleParsed(pending);

            readNext();
        }

        private void readNext() throws IOException {
            String line;
            if ((line = reader.readLine()) != null) {

                final String[] splitLine = line.split(" \\| ");

                // Same time conversion as in BitfinexDecoder.
                final long timestamp = "1".equals(exchangeInfo.version)
                        ? TimeUnit.SECONDS.toNanos(OffsetDateTime.parse(splitLine[0]).toInstant().getEpochSecond()) + OffsetDateTime.parse(splitLine[0]).toInstant().getNano()
                        : TimeUnit.MILLISECONDS.toNanos(Long.parseLong(splitLine[0]));

                final String raw = splitLine[1];

                pending = this.decoder.parseMessage(timestamp, raw);
                ExchangeRecordReader.this.timestamp = pending.timestamp;
            } else {
                pending = null;
                ExchangeRecordReader.this.timestamp = null;
            }
        }

        @Override
        public void closeReader() throws IOException {
            reader.close();
        }

        @Override
        public void subscribe(InstrumentReference pair, PipsSizeMultiplierInfo pipsMultiplierInfo) {
            decoder.handleSubscribe(pair, pipsMultiplierInfo);
        }
    }

    /**
     * Filters recorded messages by channel and delivers only those whose channel resolves to a
     * pair.
     */
    final class OkexDecoder implements RecordDecoder {
        private ListenerBroadcaster decoder;
        private BufferedReader reader;
        private BookMessage pending;
        private ExchangeInfo exchangeInfo;

        /**
         * Caches the verdict for each channel so it is classified once: known channels are
         * delivered and unknown ones are skipped.
         */
        private Set<String> unknownChannels, knownChannels;

        public OkexDecoder(BufferedReader reader, NoOpLayer1Listener listener, ExchangeInfo exchangeInfo) throws IOException {
            this.reader = reader;
            this.exchangeInfo = exchangeInfo;

            this.unknownChannels = new HashSet<>();
            this.knownChannels = new HashSet<>();

            // The aliases given to the handler combine the exchange's currency pairs with every
            // CurrencyPair2, and knownChannels is seeded with the channels of each CurrencyPair2.
            Set<String> aliases = new HashSet<>();
            for (CurrencyPair currencyPair : exchangeInfo.exchange.currencyPairs) {
                aliases.add(currencyPair.toAlias());
            }

            Set<CurrencyPair2> pairs = CurrencyPair2.getAll();

            for (CurrencyPair2 pair : pairs) {
                aliases.add(pair.getAlias());
                knownChannels.addAll(pair.getChannels());
            }

            this.decoder = new ChannelDataHandler(listener, listener, exchangeInfo.exchange, aliases);

            // Every CurrencyPair2 is registered as subscribed on the handler before any record is
            // read.
            for (CurrencyPair2 currencyPair2 : pairs) {
                this.decoder.onInstrumentSubscribed(currencyPair2.getAlias(), currencyPair2.getPipsSizeMultiplierInfo());
            }

            readNext();
        }

        @Override
        public void advance() throws IOException {

            decoder.handleParsed(pending);

            readNext();
        }

        private void readNext() throws IOException {
            String line;
            while ((line = reader.readLine()) != null) {

                final String[] splitLine = line.split(" \\| ");

                // Lines that do not split into exactly two fields are logged and skipped rather
                // than stopping the replay.
                if (splitLine.length != 2) {
                    Log.info("broken line " + line);
                    continue;
                }

                final String raw = splitLine[1];

                final long timestamp = "1".equals(exchangeInfo.version)
                        ? TimeUnit.SECONDS.toNanos(OffsetDateTime.parse(splitLine[0]).toInstant().getEpochSecond()) + OffsetDateTime.parse(splitLine[0]).toInstant().getNano()
                        : TimeUnit.MILLISECONDS.toNanos(Long.parseLong(splitLine[0]));

                final BookMessage msg = this.decoder.parseMessage(timestamp, raw);

                // Only the three message types below carry a channel. For any other type channel
                // stays null and goes through the same set lookups as a real channel, since
                // HashSet accepts null.
                String channel = null;

                if (msg instanceof OkCoinMessage.OkCoinChannelAccepted) {
                    channel = ((OkCoinMessage.OkCoinChannelAccepted) msg).data.channel;
                } else if( msg instanceof  OkCoinMessage.OkCoinDepthSequence) {
                    channel = ((OkCoinMessage.OkCoinDepthSequence) msg).channel;
                } else if (msg instanceof OkCoinMessage.OkCoinTradeSequence) {
                    channel = ((OkCoinMessage.OkCoinTradeSequence) msg).channel;
                }

                if( unknownChannels.contains(channel)) {
                    continue;
                }

                if( knownChannels.contains(channel)) {
                    pending = msg;
                    ExchangeRecordReader.this.timestamp = pending.timestamp;
                    return;
                }

                // A channel seen for the first time is looked up once as a raw alias. If no pair
                // is found it joins unknownChannels and its messages are skipped from then on;
                // otherwise it joins knownChannels and this message is delivered.
                CurrencyPair currencyPair = exchangeInfo.exchange.getCurrencyPairByRawAlias(channel);

                if( currencyPair == null ) {
                    unknownChannels.add(channel);
                } else {
                    knownChannels.add(channel);
                    pending = msg;
                    ExchangeRecordReader.this.timestamp = pending.timestamp;

                    return;
                }
            }

            // Reached only when the file ends without another deliverable message.
            pending = null;
            ExchangeRecordReader.this.timestamp = null;
        }

        @Override
        public void closeReader() throws IOException {
            reader.close();
        }

        @Override
        public void subscribe(InstrumentReference pair, PipsSizeMultiplierInfo pipsMultiplierInfo) {
            decoder.handleSubscribe(pair, pipsMultiplierInfo);
        }
    }

    /**
     * Uses the same lookahead as BitfinexDecoder with a ChannelDataHandler built without an alias
     * set, and has no channel filtering or broken-line check.
     */
    final class OkCoinDecoder implements RecordDecoder {
        private ListenerBroadcaster decoder;
        private BufferedReader reader;
        private BookMessage pending;
        private ExchangeInfo exchangeInfo;

        public OkCoinDecoder(BufferedReader reader, NoOpLayer1Listener listener, ExchangeInfo exchangeInfo) throws IOException {
            this.reader = reader;
            this.decoder = new ChannelDataHandler(listener, listener, exchangeInfo.exchange);
            this.exchangeInfo = exchangeInfo;

            readNext();
        }

        @Override
        public void advance() throws IOException {

            decoder.handleParsed(pending);

            readNext();
        }

        private void readNext() throws IOException {
            String line;
            if ((line = reader.readLine()) != null) {

                final String[] splitLine = line.split(" \\| ");
                final String raw = splitLine[1];

                final long timestamp = "1".equals(exchangeInfo.version)
                        ? TimeUnit.SECONDS.toNanos(OffsetDateTime.parse(splitLine[0]).toInstant().getEpochSecond()) + OffsetDateTime.parse(splitLine[0]).toInstant().getNano()
                        : TimeUnit.MILLISECONDS.toNanos(Long.parseLong(splitLine[0]));

                pending = this.decoder.parseMessage(timestamp, raw);
                ExchangeRecordReader.this.timestamp = pending.timestamp;
            } else {
                pending = null;
                ExchangeRecordReader.this.timestamp = null;
            }
        }

        @Override
        public void closeReader() throws IOException {
            reader.close();
        }

        @Override
        public void subscribe(InstrumentReference pair, PipsSizeMultiplierInfo pipsMultiplierInfo) {
            decoder.handleSubscribe(pair, pipsMultiplierInfo);
        }
    }

    /**
     * Delivers messages through a GdaxBookSync and holds back messages that fail validation, per
     * pair, until a later message for that pair is delivered.
     */
    final class GdaxDecoder implements RecordDecoder {
        private GdaxBookSync sequencer;
        private BufferedReader reader;
        private BookMessage pending;
        private ExchangeInfo exchangeInfo;

        /**
         * Messages that failed validation, queued per pair in read order so advance can replay
         * them.
         */
        private Map<InstrumentReference, LinkedList<GdaxMessage>> pendingByPair;
        /**
         * Set to false once a snapshot for the pair has been read. An absent pair counts as true,
         * meaning its invalid messages are still queued.
         */
        private Map<InstrumentReference, Boolean> validity = new HashMap<>();

        public GdaxDecoder(BufferedReader reader, NoOpLayer1Listener listener, ExchangeInfo exchangeInfo) throws IOException {
            this.reader = reader;
            this.exchangeInfo = exchangeInfo;

            // The callback posts the data-loss message to the listener only the first time it
            // runs, because reportPending stays false afterwards.
            sequencer  = new GdaxBookSync(new Runnable() {
                private boolean reportPending = true;
                private NoOpLayer1Listener sink = listener;

                @Override
                public void run() {
                    if(reportPending) {
                        sink.onSystemTextMessage("Data lost, sequence invalid", SystemTextMessageType.UNCLASSIFIED);
                        reportPending = false;
                    }
                }
            });

            // The listener receives both data and instrument events from the sequencer, which also
            // performs every delivery in this decoder.
            sequencer.addDataListener(listener);
            sequencer.addInstrumentListener(listener);

            pendingByPair = new HashMap<>();

            readNext();
        }

        @Override
        public void advance() throws IOException {
            sequencer.handleParsed(pending);

            // Here pending is always built by buildValidMessage or createSnapshot, so the cast to
            // GdaxMessage holds.
            final InstrumentReference pair = ((GdaxMessage) pending).currencyPair;
            if( pair != null) {
                //any pending messages
                LinkedList<GdaxMessage> pendingMessages = pendingByPair.get(pair);
                if( pendingMessages != null ) {
                    // After a message for a pair is delivered, each queued message for that pair
                    // is checked again. Those that isValidSequence now accepts are delivered in
                    // queue order, and the rest are dropped when the queue is removed.
                    for (GdaxMessage message : pendingMessages) {
                        //send to wrapped handler
                        if( sequencer.isValidSequence(message) ) {
                            sequencer.handleParsed(message);
                        }
                    }

                    pendingByPair.remove(pair);
                }
            }

            readNext();
        }

        private void readNext() throws IOException {
            String line;
            while ((line = reader.readLine()) != null) {

                final String[] splitLine = line.split(" \\| ");

                // The time is parsed before the field count is checked, so a bad first field fails
                // here even on a line that would be rejected as broken.
                final long timestamp = "1".equals(exchangeInfo.version)
                        ? TimeUnit.SECONDS.toNanos(OffsetDateTime.parse(splitLine[0]).toInstant().getEpochSecond()) + OffsetDateTime.parse(splitLine[0]).toInstant().getNano()
                        : TimeUnit.MILLISECONDS.toNanos(Long.parseLong(splitLine[0]));

                // raw is null only for one-field lines, and those reach the IOException branch
                // below.
                final String raw = splitLine.length > 1 ? splitLine[1] : null;

                // Two fields form an ordinary message, three fields form a snapshot whose third
                // field is its snapshot time, and any other count aborts with an IOException.
                if( splitLine.length == 2) {
                    final GdaxMessage msg = sequencer.buildValidMessage(timestamp, raw);
                    if( msg.valid ) {
                        pending = msg;
                        ExchangeRecordReader.this.timestamp = msg.timestamp;
                        return;
                    } else {
                        final InstrumentReference pair = msg.currencyPair;

                        // Invalid messages are queued only for a pair whose snapshot has not yet
                        // been read. After a snapshot, or when the message has no pair, they are
                        // discarded.
                        if( pair != null
                                && validity.getOrDefault(pair, true)
                        ) {
                            LinkedList<GdaxMessage> queue = pendingByPair.get(pair);

                            if (queue != null) {
                                queue.add(msg);
                            } else {
                                queue = new LinkedList<>();
                                queue.add(msg);
                                pendingByPair.put(pair, queue);
                            }
                        }

                        //advance reading but sends nothing
                        continue;
                    }
                } else if(splitLine.length == 3) {
                    final GdaxMessage msg;
                    String snapTime = splitLine[2];
                    pending = msg = sequencer.createSnapshot(timestamp, raw, snapTime);
                    // Marks the pair so that later invalid messages for it are dropped instead of
                    // queued.
                    validity.put(msg.currencyPair, false);
                    //timestamp is left unchanged for snapshots
                    ExchangeRecordReader.this.timestamp = ExchangeRecordReader.this.timestamp;
                    return;
                } else {
                    throw new IOException("broken line " + line);
                }

            }
            pending = null;
            ExchangeRecordReader.this.timestamp = null;
        }

        @Override
        public void closeReader() throws IOException {
            reader.close();
        }

        @Override
        public void subscribe(InstrumentReference pair, PipsSizeMultiplierInfo pipsMultiplierInfo) {
            // Subscriptions go to the sequencer, the same object that delivers every message.
            sequencer.handleSubscribe(pair, pipsMultiplierInfo);
        }
    }

    /**
     * Holds the header values read from the recording's first line; the chosen decoder keeps a
     * reference to the same instance.
     */
    final class ExchangeInfo {
        public String exchangeName;
        public  ProviderExchange exchange;
        /**
         * "1" selects ISO date-time record times; any other value, including "0" for a
         * 13-character header field, selects epoch milliseconds.
         */
        public String version;

        /**
         * Only the enclosing reader creates instances, and their fields are filled in after
         * construction.
         */
        private ExchangeInfo() {}

        @Override
        public String toString() {
            // Reports the raw exchange name and the version, not the resolved exchange.
            return "ExchangeInfo [exchange=" + exchangeName + ", version=" + version + "]";
        }
    }

    /**
     * The contract each per-exchange decoder fulfils: advance delivers the buffered message and
     * reads ahead, closeReader closes the underlying line reader, and subscribe registers a pair
     * with the decoder's handler.
     */
    interface RecordDecoder {
        public void advance() throws IOException;
        public void closeReader() throws IOException;
        public void subscribe(InstrumentReference pair, PipsSizeMultiplierInfo pipsMultiplierInfo);
    }
}

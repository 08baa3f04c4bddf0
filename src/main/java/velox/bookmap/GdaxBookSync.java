/*
 * Keeps an order-by-order book per instrument from the exchange's full-channel feed and turns it
 * into depth, trade and order-status events for the Layer1 API. Raw text goes through
 * parseMessage, which flags each message valid if it concerns the user's own orders or carries a
 * sequence above the last snapshot's, and createSnapshot resets the book and that sequence.
 * process puts each instrument's messages back in sequence order, applies them to the book and
 * broadcasts changed levels in integer ticks and sizeMultiplier units. It asks for a reconnect
 * when the sequence stalls for ten seconds. Messages about the user's own orders are routed by
 * order id to an OrderInfoBuilder registered through attachOrderContext, or kept until one is, and
 * applyTradingMessage updates that order and the working counts. The book-changing methods lock
 * the instance, while pips and size data sit in a concurrent map that is written without that
 * lock.
 */
package velox.bookmap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import velox.api.layer1.Layer1ApiTradingListener;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OrderInfoBuilder;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.utils.OrderBook;
import velox.api.layer1.layers.utils.OrderByOrderBook;
import velox.api.layer1.providers.cryptoexchange.GdaxRawInstrumentsHolder;

public final class GdaxBookSync extends ProviderBase {

    /**
     * Shared with GdaxMessage parsing, which receives it in getMessage and getSnapshot; a done
     * message removes its order id from it.
     */
    private final ThreadUtils.OrderTracker orderTracker = new ThreadUtils.OrderTracker();

    /**
     * One book per instrument, replaced by an empty one on each snapshot or addOrderBook; prices
     * in it are integer ticks (price / pips) and sizes are the traded amount times 1e8.
     */
    private Map<ExchangeConfig.Instrument, OrderByOrderBook> orderBooks = new HashMap<>();

    /**
     * Sequence of the last snapshot per instrument; isValidSequence accepts a public message only
     * when its sequence is strictly above this.
     */
    private Map<ExchangeConfig.Instrument, Long> sequences = new HashMap<>();
    /**
     * Pips and size multiplier per instrument; concurrent because setPipsSizeMultiplier writes it
     * without the instance lock.
     */
    private Map<ExchangeConfig.Instrument, PipsSizeMultiplierInfo> instrumentInfos = new ConcurrentHashMap<>();

    /**
     * Reorders the feed per instrument; created lazily in process and dropped by removeInstrument.
     */
    private Map<ExchangeConfig.Instrument, ThreadUtils.Sequencer<GdaxMessage>> sequencers = new ConcurrentHashMap<>();
    private ProviderExchange source = ProviderExchange.GDAX;

    /**
     * Own-order messages whose builder is not attached yet, kept per order id in arrival order and
     * replayed by attachOrderContext.
     */
    Map<String, List<GdaxMessage>> pendingMessages = new ConcurrentHashMap<>();

    /**
     * Order id to the builder that applyTradingMessage changes and reports.
     */
    Map<String, OrderInfoBuilder> orderBuilders = new ConcurrentHashMap<>();
    /**
     * Modify requests waiting for the feed's done message on their order; read and removed by the
     * DONE branch of applyTradingMessage.
     */
    Map<String, PendingOrderUpdate> pendingUpdates = new ConcurrentHashMap<>();


    private Layer1ApiTradingListener tradingListener;
    private GdaxProvider.ProviderCallbacks callbacks;

    private GdaxProvider.ConnectionListener resyncCallbacks;
    /**
     * Set only by the Runnable constructor; when true, a stalled sequence also clears the pending
     * buffer and freezes that instrument's sequencer.
     */
    private boolean resetOnGap;

    /**
     * resetOnGap is off here, so a stall only notifies the listener and buffering goes on.
     */
    public GdaxBookSync(GdaxProvider.ProviderCallbacks orderCallbacks, GdaxProvider.ConnectionListener reconnectListener) {
        this(orderCallbacks, reconnectListener, false);
    }

    private GdaxBookSync(GdaxProvider.ProviderCallbacks orderCallbacks, GdaxProvider.ConnectionListener reconnectListener, boolean resetOnGap) {
        callbacks = orderCallbacks;
        resyncCallbacks = reconnectListener;
        this.resetOnGap = resetOnGap;
    }

    /**
     * Standalone use: the order callbacks do nothing, a lost connection runs the given reconnect
     * action, and resetOnGap is on.
     */
    public GdaxBookSync(final Runnable reconnect) {
        this(new GdaxProvider.ProviderCallbacks() {
            @Override
            public void onBalanceRefreshRequested() { }

            @Override
            public void onWorkingCountsChanged(String symbol, Boolean isBuy, Boolean isSell) { }

            @Override
            public void onBalanceChanged(String symbol, double balance) { }
        }, new GdaxProvider.ConnectionListener() {
			@Override
			public void onConnectionRestored() {}

			@Override
			public void onConnectionLost() {
				reconnect.run();
			}
        }, true);
    }

    /**
     * Parses one feed message and stamps the valid flag from isValidSequence; a message that fails
     * is still returned, only flagged.
     */
    public GdaxMessage buildValidMessage(long exchangeTsMs, String message) {
        GdaxMessage gdaxMessage = GdaxMessage.getMessage(exchangeTsMs, message, orderTracker);
        if(isValidSequence(gdaxMessage)) {
            gdaxMessage.valid = true;
        } else {
            gdaxMessage.valid = false;
        }
        return gdaxMessage;
    }

    /**
     * creates snapshot, reseting required state (such as sequences)
     */
    public synchronized GdaxMessage createSnapshot(long exchangeTsMs, String channel, String message) {
        // Once the book and the stored sequence are replaced, any message at or below the
        // snapshot's sequence fails isValidSequence. The returned snapshot still has to pass
        // through process to fill the book and broadcast its levels.
        GdaxMessage.GdaxSnapshot gdaxSnapshot = GdaxMessage.getSnapshot(exchangeTsMs, channel, message, orderTracker);
        orderBooks.put(gdaxSnapshot.currencyPair, new OrderByOrderBook());
        sequences.put(gdaxSnapshot.currencyPair, gdaxSnapshot.sequence);
        gdaxSnapshot.valid = true;
        return gdaxSnapshot;
    }

    @Override
    public synchronized void process(MessageBase parsedMessage) {
        GdaxMessage msg = (GdaxMessage) parsedMessage;

        // The first message for an instrument creates its sequencer, which stays unstarted until a
        // snapshot arrives.
        ThreadUtils.Sequencer<GdaxMessage> sequencer = sequencers.get(msg.currencyPair);
        if (sequencer == null) {
            sequencer = new ThreadUtils.Sequencer<>();
            sequencers.put(msg.currencyPair, sequencer);
        }

        List<GdaxMessage> messagesToProcess = new ArrayList<>();

        // Once resynced, the sequencer neither buffers nor releases anything; only
        // removeInstrument dropping it lets a new one start.
        if(!sequencer.resynced) {
            // A snapshot starts the sequencer at its own sequence, so it is released in this same
            // call and anything buffered below it is discarded as stale.
            if(msg instanceof GdaxMessage.GdaxSnapshot) {
                sequencer.started = true;
                sequencer.nextSequence = msg.sequence;
            }

            // A message with no sequence skips ordering and is applied right away.
            if (msg.sequence == null) {
                messagesToProcess.add(msg);
            }

            else if (sequencer.started) {
                sequencer.pending.put(msg.sequence, msg);

                // pull out the messages that are run along the out of order one
                List<Long> keys = new ArrayList<>();
                // The loop expects pending to iterate in ascending sequence order. Keys below
                // nextSequence are stale and dropped, then a contiguous run from nextSequence is
                // released, and the loop stops at the first gap. Example: nextSequence 5 with
                // pending keys 3, 5, 6, 8 drops 3, releases 5 and 6, sets nextSequence to 7 and
                // leaves 8 waiting.
                for (Map.Entry<Long, GdaxMessage> entry: sequencer.pending.entrySet()) {
                    if (entry.getKey() < sequencer.nextSequence) {
                        keys.add(entry.getKey());
                        continue;
                    }

                    if (entry.getKey() != sequencer.nextSequence)
                        break;

                    keys.add(entry.getKey());
                    messagesToProcess.add(entry.getValue());
                    sequencer.nextSequence = entry.getValue().sequence + 1;
                    sequencer.lastAdvanceMillis = System.currentTimeMillis();
                }

                // Keys are removed after the loop so the map is not changed while it is being
                // iterated.
                for (long key : keys) {
                    sequencer.pending.remove(key);
                }
            } else {
                // not blocking here, just keep them for processing if we do
                // receive the snapshot
                sequencer.pending.put(msg.sequence, msg);
            }
        }

        if (messagesToProcess.isEmpty()) {
            // sequence has not advanced for too long: ask for a reconnect
            if (sequencer.started && ((sequencer.lastAdvanceMillis + TimeUnit.SECONDS.toMillis(10)) < System.currentTimeMillis())) {
                Log.info("getNextSequence " + sequencer.nextSequence);
                resyncCallbacks.onConnectionLost();
                // With resetOnGap, the buffered messages are discarded and the resynced flag stops
                // this sequencer from taking any more.
                if (resetOnGap) {
                    sequencer.pending.clear();
                    sequencer.resynced = true;
                }
            }

        }
        // Each released message is applied to its instrument's book. Each changed level is
        // broadcast at its tick with the size that addOrder, updateOrder or removeOrder returns,
        // converted to sizeMultiplier units.
        for (GdaxMessage message : messagesToProcess) {
            msg = message;
            ExchangeConfig.Instrument currencyPair = msg.currencyPair;
            OrderByOrderBook book = orderBooks.get(currencyPair); // work on a per-instrument basis

            // Dispatch compares the messageType string with each message class's simple name.
            if(msg.messageType.equals(GdaxMessage.GdaxSnapshot.class.getSimpleName())) {
                GdaxMessage.GdaxSnapshot ss = (GdaxMessage.GdaxSnapshot) msg;
                PipsSizeMultiplierInfo instrumentInfo = instrumentInfos.get(currencyPair);
                String symbol = currencyPair.getSymbol();
                // Without pips data prices cannot become ticks, so the snapshot is dropped; the
                // book stays empty even though the sequencer has already moved past it.
                if (instrumentInfo == null) {
                    Log.error("No pips/size info for " + symbol + ", snapshot skipped");
                    continue;
                }
                // Only snapshots announce the instrument, ahead of its first depth updates.
                broadcastInstrumentAdded(symbol, new InstrumentInfo(symbol, source.toString(), null, instrumentInfo.pips, 1.0, source.toString(), true));

                for (GdaxMessage.GdaxOrder gdaxOrder: ss.orders) {
                    // Example: price 100.25 with pips 0.01 gives tick 10025, and size 0.5 gives
                    // 50000000; if addOrder returns 50000000 and sizeMultiplier is 1000, the
                    // broadcast size is round(50000000 * 1000 / 1e8) = 500.
                    int levelPrice = clampPrice(roundToInt(gdaxOrder.price / instrumentInfo.pips, gdaxOrder.isBid));
                    long orderSize = book.addOrder(gdaxOrder.id, gdaxOrder.isBid, levelPrice, Math.round(gdaxOrder.size * 1e8));
                    long log = Math.round(orderSize * instrumentInfo.sizeMultiplier / 1e8);
                    broadcastDepth(symbol, gdaxOrder.isBid, levelPrice, log);
                }
            } else if(msg.messageType.equals(GdaxMessage.GdaxUpdate.class.getSimpleName())
                    || msg.messageType.equals(GdaxMessage.GdaxActivate.class.getSimpleName())
                    || msg.messageType.equals(GdaxMessage.GdaxReceived.class.getSimpleName())) {
                // these messages do not change the book
            } else if (msg.messageType.equals(GdaxMessage.GdaxOpen.class.getSimpleName())) {
                GdaxMessage.GdaxOpen open = (GdaxMessage.GdaxOpen)msg;
                GdaxMessage.GdaxOrder gdaxOrder = open.order;

                PipsSizeMultiplierInfo instrumentInfo = instrumentInfos.get(currencyPair);
                String symbol = currencyPair.getSymbol();
                // Uses the same conversion as snapshot orders; an open adds one resting order to
                // the book.
                int levelPrice = clampPrice(roundToInt(gdaxOrder.price / instrumentInfo.pips, gdaxOrder.isBid));
                long orderSize = book.addOrder(gdaxOrder.id, gdaxOrder.isBid, levelPrice, Math.round(gdaxOrder.size * 1e8));
                long log = Math.round(orderSize * instrumentInfo.sizeMultiplier / 1e8);
                broadcastDepth(symbol, gdaxOrder.isBid, levelPrice, log);
                if (AppConfig.debugEnabled) {
                    broadcastString("onDepth " + gdaxOrder.isBid + levelPrice + " " + log);
                }
            } else if (msg.messageType.equals(GdaxMessage.GdaxDone.class.getSimpleName())) {
                GdaxMessage.GdaxDone done = (GdaxMessage.GdaxDone)msg;
                GdaxMessage.GdaxOrder gdaxOrder = done.order;
                String symbol = currencyPair.getSymbol();
                // A done for an order the book does not hold only clears it from the tracker.
                if (book.hasOrder(gdaxOrder.id)) {
                    PipsSizeMultiplierInfo instrumentInfo = instrumentInfos.get(currencyPair);
                    // The price comes from the book rather than the message, so the level changed
                    // is the one the order last rested at.
                    int levelPrice = book.getLastPriceOfOrder(gdaxOrder.id);
                    levelPrice = clampPrice(levelPrice);
                    long log = book.removeOrder(gdaxOrder.id);
                    log = Math.round(log * instrumentInfo.sizeMultiplier / 1e8);
                    broadcastDepth(symbol, gdaxOrder.isBid, levelPrice, log);
                    if (AppConfig.debugEnabled) {
                        broadcastString("onDepth " + gdaxOrder.isBid + levelPrice + " " + log);
                    }
                }
                // Runs whether or not the book held the order.
                orderTracker.remove(gdaxOrder.id);
            } else if (msg.messageType.equals(GdaxMessage.GdaxChange.class.getSimpleName())) {
                GdaxMessage.GdaxChange change = (GdaxMessage.GdaxChange)msg;
                // A change flagged isBeforeOpen is skipped and never reaches the book.
                if (change.isBeforeOpen)
                    continue;

                GdaxMessage.GdaxOrder gdaxOrder = change.order;
                String symbol = currencyPair.getSymbol();
                if (gdaxOrder != null && book.hasOrder(gdaxOrder.id)) {
                    PipsSizeMultiplierInfo instrumentInfo = instrumentInfos.get(currencyPair);
                    // A change re-prices as well as resizes: updateOrder gets both the new tick
                    // from the message price and the new size times 1e8.
                    int levelPrice = clampPrice(roundToInt(gdaxOrder.price / instrumentInfo.pips, gdaxOrder.isBid));
                    long toSize = book.updateOrder(gdaxOrder.id, levelPrice, Math.round(gdaxOrder.size * 1e8)).toSize;
                    long log = Math.round(toSize * instrumentInfo.sizeMultiplier / 1e8);
                    broadcastDepth(symbol, gdaxOrder.isBid, levelPrice, log);
                    if (AppConfig.debugEnabled) {
                        broadcastString("onDepth " + gdaxOrder.isBid + levelPrice + " " + log);
                    }
                }
            } else if (msg.messageType.equals(GdaxMessage.GdaxMatch.class.getSimpleName())) {
                GdaxMessage.GdaxMatch match = (GdaxMessage.GdaxMatch)msg;

                String symbol = currencyPair.getSymbol();
                PipsSizeMultiplierInfo instrumentInfo = instrumentInfos.get(currencyPair);
                // The trade tick is rounded with the inverted isBid flag. Trade size rounds up:
                // 0.0015 at sizeMultiplier 1000 is 1.5 and is sent as 2, so any positive trade
                // shows at least 1.
                int levelPrice = clampPrice(roundToInt(match.trade.price / instrumentInfo.pips,  !match.trade.isBid));
                int tradeSize = (int) Math.ceil(match.trade.size * instrumentInfo.sizeMultiplier);
                broadcastTrade(symbol, levelPrice, tradeSize, new TradeInfo(false, match.trade.isBid));

                GdaxMessage.GdaxOrder gdaxOrder = match.maker;
                if (book.hasOrder(gdaxOrder.id)) {
                    OrderByOrderBook.Order order = book.getOrder(gdaxOrder.id);
                    long size = order.size;
                    // The matched amount is taken off in 1e8 units, and the 1e-5 added before
                    // floor keeps a product such as 9999999.9999999 from dropping to 9999999.
                    // Example: an order of 50000000 matched for 0.2 leaves 30000000.
                    long newSize = size - Math.round(Math.floor((gdaxOrder.size * 1e8) + 1e-5));
                    // The stored order price is reused, so the update stays on the level where the
                    // order rests.
                    levelPrice = clampPrice(order.price);
                    long round = book.updateOrder(gdaxOrder.id, levelPrice, newSize).toSize;
                    long log = Math.round(round * instrumentInfo.sizeMultiplier / 1e8);
                    if(AppConfig.debugEnabled) {
                        broadcastString("onDepth " + order.isBid + levelPrice + " " + log);
                    }
                    broadcastDepth(symbol, order.isBid, levelPrice, log);
                } else {
                    if(AppConfig.debugEnabled) {
                        broadcastString("// probably a market order " + gdaxOrder.id);
                    }
                }

                // The taker is reduced the same way as the maker.
                gdaxOrder = match.taker;

                if (book.hasOrder(gdaxOrder.id)) {
                    OrderByOrderBook.Order order = book.getOrder(gdaxOrder.id);
                    long size = order.size;
                    long newSize = size - Math.round(Math.floor((gdaxOrder.size * 1e8) + 1e-5));
                    levelPrice = clampPrice(order.price);
                    long round = book.updateOrder(gdaxOrder.id, levelPrice, newSize).toSize;
                    long log = Math.round(round * instrumentInfo.sizeMultiplier / 1e8);
                    if(AppConfig.debugEnabled) {
                        broadcastString("onDepth " + order.isBid + levelPrice + " " + log);
                    }
                    broadcastDepth(symbol, order.isBid, levelPrice, log);
                } else {
                    if(AppConfig.debugEnabled) {
                        broadcastString("// probably a market order " + gdaxOrder.id);
                    }
                }

                callbacks.onBalanceChanged(match.currencyPair.getSymbol(), match.price.doubleValue());
            } else if (msg.messageType.equals(GdaxMessage.GdaxError.class.getSimpleName())) {
                GdaxMessage.GdaxError error = (GdaxMessage.GdaxError) msg;
                Log.error(error.toString());
            } else {
                // Messages after the unknown one in this batch are lost, since they were already
                // taken out of pending.
                throw new RuntimeException("unknown message type");
            }
        }


        // Own-order routing uses the message passed into this call, whether or not the sequencer
        // released it; isAboutOurOrder was set by isValidSequence.
        if (((GdaxMessage) parsedMessage).isAboutOurOrder) {
            GdaxMessage ourMessage = (GdaxMessage) parsedMessage;
            switch (ourMessage.gdaxUpdateType) {
                case CHANGE:
                    GdaxMessage.GdaxChange gdaxChange = (GdaxMessage.GdaxChange)ourMessage;
                    dispatchOrderMessage(gdaxChange.order_id, ourMessage);
                    break;
                case DONE:
                    GdaxMessage.GdaxDone done = (GdaxMessage.GdaxDone)ourMessage;
                    dispatchOrderMessage(done.order_id, ourMessage);
                    break;
                case MATCH:
                    GdaxMessage.GdaxMatch match = (GdaxMessage.GdaxMatch)ourMessage;
                    // A match goes to both sides' ids; an id with no builder lands in
                    // pendingMessages.
                    dispatchOrderMessage(match.maker_order_id, ourMessage);
                    dispatchOrderMessage(match.taker_order_id, ourMessage);
                    break;
                case OPEN:
                    GdaxMessage.GdaxOpen open = (GdaxMessage.GdaxOpen)ourMessage;
                    dispatchOrderMessage(open.order_id, ourMessage);
                    break;
                case RECEIVED:
                    GdaxMessage.GdaxReceived received = (GdaxMessage.GdaxReceived)ourMessage;
                    dispatchOrderMessage(received.orderId, ourMessage);
                    break;
                case ACTIVATE:
                    GdaxMessage.GdaxActivate activate = (GdaxMessage.GdaxActivate)ourMessage;
                    dispatchOrderMessage(activate.orderId, ourMessage);
                default:
            }
        }
    }

    /**
     * Every tick passes through here before it reaches the book or a broadcast in process.
     */
    private static int clampPrice(int price) {
        // negative prices are mapped to MAX_VALUE
        if (price < 0)
            return Integer.MAX_VALUE;
        return price;
    }

    /**
     * Own-order messages skip the sequence check and are flagged for routing in process. Other
     * messages pass only after a snapshot has stored a sequence for their instrument, and only
     * with a sequence strictly above it: a stored 100 accepts 101 but not 100.
     */
    public boolean isValidSequence(GdaxMessage message) {
        if (message.profileId != null && message.userId != null) {
            // messages about our own orders are always accepted
            message.isAboutOurOrder = true;
            return true;
        }
        return sequences.get(message.currencyPair) != null && sequences.get(message.currencyPair) < message.sequence;
    }

    /**
     * Pips data in instrumentInfos is kept, so a later snapshot needs no new setPipsSizeMultiplier
     * call; dropping the sequencer lets the next message start a fresh one.
     */
    public synchronized void removeInstrument(ExchangeConfig.Instrument instrument) {
        sequences.remove(instrument);
        orderBooks.remove(instrument);
        sequencers.remove(instrument);
    }

    /**
     * Sends a zero size for every ask and bid level the book holds so listeners empty them; the
     * book itself is left as it is. Throws NoSuchElementException when the instrument has no book.
     */
    public synchronized void clearBook(ExchangeConfig.Instrument instrument) {
        String symbol = instrument.getSymbol();
        OrderByOrderBook orderByOrderBook = orderBooks.get(instrument);
        if (orderByOrderBook == null)
            throw new NoSuchElementException();

        OrderBook book = orderByOrderBook.getOrderBook();
        for (Integer price : book.getAskMap().keySet()) {
            broadcastDepth(symbol, false, price, 0);
        }
        for (Integer price : book.getBidMap().keySet()) {
            broadcastDepth(symbol, true, price, 0);
        }
    }

    /**
     * Installs an empty book and leaves the stored sequence and the sequencer alone.
     */
    public synchronized void addOrderBook(ExchangeConfig.Instrument instrument) {
        orderBooks.put(instrument, new OrderByOrderBook());
    }


    @Override
    public void setPipsSizeMultiplier(ExchangeConfig.Instrument instrument, PipsSizeMultiplierInfo data) {
        instrumentInfos.put(instrument, data);
    }

    /**
     * Converts an amount to integer size units: 0.0125 at sizeMultiplier 1000 is 12.5, rounded to
     * 13.
     */
    public int scaleToInt(ExchangeConfig.Instrument instrument, double size) {
        PipsSizeMultiplierInfo instrumentInfo = instrumentInfos.get(instrument);
        return (int) Math.round(instrumentInfo.sizeMultiplier * size);
    }

    /**
     * Inverse of scaleToInt, rounded half up to as many decimals as 1/sizeMultiplier has: for
     * 1000, 0.001 has scale 3, so 1234 becomes 1.234. BigDecimal.divide without a MathContext
     * throws ArithmeticException when that quotient does not terminate, as for a multiplier of 3.
     */
    public double scaleToDouble(ExchangeConfig.Instrument instrument, int size) {
        double sizeMultiplier = instrumentInfos.get(instrument).sizeMultiplier;
        return new BigDecimal(size / sizeMultiplier)
                .setScale(
                        new BigDecimal(1).divide(new BigDecimal(sizeMultiplier)).scale(),
                        RoundingMode.HALF_UP)
                .doubleValue();
    }

    /**
     * Rounds half up to the number of decimals in the pip size's Double.toString form, so pips
     * 0.01 gives scale 2 and 100.256 becomes 100.26. Only decimals are set, so with pips 0.05 a
     * price of 100.27 stays 100.27.
     */
    public double roundToPips(ExchangeConfig.Instrument instrument, double price) {
        double pips = instrumentInfos.get(instrument).pips;
        int scale = (new BigDecimal(new Double(pips).toString())).scale();
        return new BigDecimal(price).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    @Override
    public MessageBase parseMessage(long exchangeTsMs, String message) {
        return buildValidMessage(exchangeTsMs, message);
    }

    /**
     * The listener and callbacks passed in are kept only when none is set yet, and the
     * constructors already assign callbacks. This method and process share the instance lock, and
     * process is what calls dispatchOrderMessage. So registering the builder and replaying kept
     * messages cannot interleave with dispatch, and each message is either replayed here or
     * applied directly, in feed order.
     */
    public synchronized void attachOrderContext(String id, OrderInfoBuilder orderInfoBuilder, Layer1ApiTradingListener tradingListener, GdaxProvider.ProviderCallbacks callbacks) {
       if (this.tradingListener == null)
            this.tradingListener = tradingListener;
       if (this.callbacks == null)
           this.callbacks = callbacks;
       this.orderBuilders.put(id, orderInfoBuilder);
       // the feed may have told about the order before its id came back: apply what was kept
       List<GdaxMessage> kept = pendingMessages.remove(id);
       if (kept != null) {
           for (GdaxMessage message : kept) {
               applyTradingMessage(orderInfoBuilder, message);
           }
       }
    }

    /**
     * Turns one own-order feed message into builder changes and listener reports.
     * dispatchOrderMessage and attachOrderContext reach it only once a builder is registered, and
     * that registration is also where tradingListener is first set.
     */
    void applyTradingMessage(OrderInfoBuilder ob, GdaxMessage message) {
        Log.info("applyTradingMessage " + message);
        switch (message.gdaxUpdateType) {
            case CHANGE:
                GdaxMessage.GdaxChange changed = (GdaxMessage.GdaxChange)message;
                // new_size replaces the unfilled amount, in size units.
                ob.setUnfilled(scaleToInt(changed.currencyPair, changed.new_size.doubleValue()));
                tradingListener.onOrderUpdated(ob.build());
                break;
            case DONE:
                GdaxMessage.GdaxDone done = (GdaxMessage.GdaxDone)message;
                // Only the reason string canceled counts as a cancel; any other reason reports
                // FILLED.
                boolean cancelled = done.reason.equals("canceled");
                // An order still PENDING_SUBMIT is first reported WORKING and counted on its side,
                // so in this case the false sent below pairs with a true. For each count call, the
                // argument for the order's side carries the value and the other side gets null.
                if (ob.getStatus().equals(OrderStatus.PENDING_SUBMIT)) {
                    ob.setStatus(OrderStatus.WORKING);
                    tradingListener.onOrderUpdated(ob.build());
                    callbacks.onWorkingCountsChanged(done.currencyPair.getSymbol(),
                                                     done.order.isBid ? true : null,
                                                     done.order.isBid ? null : true);
                }
                ob.setStatus(cancelled ? OrderStatus.CANCELLED : OrderStatus.FILLED);
                tradingListener.onOrderUpdated(ob.build());
                // A queued modify goes ahead only when this done is a cancel: canceled comes from
                // the reason, and applyUpdate resubmits once the cancel answer has also come. The
                // entry is removed either way, so a filled order drops its modify.
                if (pendingUpdates.containsKey(done.order_id)) {
                    PendingOrderUpdate update = pendingUpdates.get(done.order_id);
                    update.canceled = cancelled;
                    update.applyUpdate();
                    pendingUpdates.remove(done.order_id);
                }
                callbacks.onWorkingCountsChanged(done.currencyPair.getSymbol(),
                        done.order.isBid ? false : null,
                        done.order.isBid ? null : false);
                break;
            case MATCH:
                GdaxMessage.GdaxMatch match = (GdaxMessage.GdaxMatch)message;
                int fillDeltaSize = scaleToInt(match.currencyPair, match.size.doubleValue());
                // Example: filled 2 and unfilled 8 with a match of 0.003 at sizeMultiplier 1000
                // give a delta of 3, so filled becomes 5 and unfilled 5.
                int totalFilledSize = ob.getFilled() + fillDeltaSize;
                int remainingSize = ob.getUnfilled() - fillDeltaSize;
                ob.setFilled(totalFilledSize);
                ob.setUnfilled(remainingSize);
                // For market orders, each match sets WORKING and sends a count for the order's
                // side; other types keep their status.
                if (ob.getType() == OrderType.MKT) {
                    ob.setStatus(OrderStatus.WORKING);
                    callbacks.onWorkingCountsChanged(match.currencyPair.getSymbol(),
                            ob.isBuy() ? true : null, ob.isBuy() ? null : true);
                }
                tradingListener.onOrderUpdated(ob.build());
                // The execution carries this fill's delta, not the running total, and the exchange
                // trade id as text.
                ExecutionInfo executionInfo = new ExecutionInfo(
                        ob.getOrderId(),
                        fillDeltaSize, match.price.doubleValue(),
                        match.trade_id + "",
                        match.timestamp);
                tradingListener.onOrderExecuted(executionInfo);
                callbacks.onBalanceRefreshRequested();

                break;
            case OPEN:
                GdaxMessage.GdaxOpen open = (GdaxMessage.GdaxOpen)message;
                // A stop-limit order that reaches OPEN is marked stop-triggered.
                OrderType type = OrderType.getTypeFromPrices(ob.getStopPrice(), ob.getLimitPrice());
                if (type.equals(OrderType.STP_LMT)) {
                    ob.setStopTriggered(true);
                }
                ob.setStatus(OrderStatus.WORKING);
                tradingListener.onOrderUpdated(ob.build());
                callbacks.onWorkingCountsChanged(open.currencyPair.getSymbol(),
                        open.order.isBid ? true : null, open.order.isBid ? null : true);
                break;
            case RECEIVED:
                break;
            case ACTIVATE:
                GdaxMessage.GdaxActivate activated = (GdaxMessage.GdaxActivate)message;
                ob.setStatus(OrderStatus.WORKING);
                tradingListener.onOrderUpdated(ob.build());
                callbacks.onWorkingCountsChanged(activated.currencyPair.getSymbol(),
                        activated.isBid ? true : null, activated.isBid ? null : true);
                break;
            default:
                // Any other type throws out through process.
                throw new RuntimeException("Unsupported message type " + message.gdaxUpdateType + " | " + message);
        }
    }

    /**
     * Applies the message now if the order's builder is registered; otherwise it appends the
     * message to the order's kept list, creating the list on first use.
     */
    private void dispatchOrderMessage(String orderId, GdaxMessage message) {
        if (orderBuilders.containsKey(orderId)) {
            applyTradingMessage(orderBuilders.get(orderId), message);
        } else if (pendingMessages.containsKey(orderId)) {
            pendingMessages.get(orderId).add(message);
        } else {
            // keep the message until the order builder is attached
            pendingMessages.put(orderId, new CopyOnWriteArrayList<>());
            pendingMessages.get(orderId).add(message);
        }
    }

    /**
     * Looks up the instrument by alias and turns the best bid or ask tick back into a price with
     * pips, so tick 10025 at pips 0.01 is 100.25. Throws NullPointerException when the instrument
     * has no book.
     */
    public synchronized double getBestPrice(boolean isBid, String alias) {
        ExchangeConfig.Instrument ref = new ExchangeConfig.Instrument(GdaxRawInstrumentsHolder.getInstance().instrumentsBySymbol.get(alias));

        if(isBid) {
            return priceOf(ref, orderBooks.get(ref).getOrderBook().getBestBidPriceOrNone());
        } else {
            return priceOf(ref, orderBooks.get(ref).getOrderBook().getBestAskPriceOrNone()) ;
        }
    }

    private double priceOf(ExchangeConfig.Instrument ref, int value) {
        return value * instrumentInfos.get(ref).pips;
    }
}

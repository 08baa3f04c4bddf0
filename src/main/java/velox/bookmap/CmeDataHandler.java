/*
 * Bridges a CME market-data replay handler to the listeners of a NanotickReplayProvider. Security
 * definitions are turned into instrument entries keyed by security id; a definition carrying group
 * 555 waits, through callbacks queued in pendingOnInstrument, for the instrument named by its
 * field 602 to supply its multiplier. The first book or trade event that arrives while not ready
 * releases definitionsLatch, so a thread blocked in awaitDefinitions can then call
 * selectInstruments, which lets the provider choose aliases, records their ids and sets ready.
 * After that, book changes and trades of the chosen ids are converted to integer tick prices and
 * forwarded as depth and trade updates. Each event's sending time also advances the provider's
 * clock.
 */
package velox.bookmap;

import biz.onixs.cme.md.handler.BookChangeType;
import biz.onixs.cme.md.handler.CmeMdHandler;
import biz.onixs.cme.md.handler.Side;
import biz.onixs.cme.md.handler.event.ErrorEventArgs;
import biz.onixs.cme.md.handler.event.MarketByOrderBookChangedEventArgs;
import biz.onixs.cme.md.handler.event.MarketByOrderBookChangedListener;
import biz.onixs.cme.md.handler.event.OrderBookEventArgs;
import biz.onixs.cme.md.handler.event.ReplayListener;
import biz.onixs.cme.md.handler.event.SecurityDefinitionEventArgs;
import biz.onixs.cme.md.handler.event.SecurityDefinitionListener;
import biz.onixs.cme.md.handler.event.SecurityStatusChangedEventArgs;
import biz.onixs.cme.md.handler.event.SecurityStatusChangedListener;
import biz.onixs.cme.md.handler.event.TradeEventArgs;
import biz.onixs.cme.md.handler.event.TradeListener;
import biz.onixs.cme.sbe.IGroup;
import biz.onixs.cme.sbe.IMessage;
import biz.onixs.util.ScaledDecimal;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import velox.api.layer1.common.Log;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.utils.OrderByOrderBook;

class CmeDataHandler implements MarketByOrderBookChangedListener,
        ReplayListener, SecurityDefinitionListener,
        SecurityStatusChangedListener, TradeListener {

    /**
     * Filled only while not ready. A second definition with the same id replaces the earlier
     * entry.
     */
    private final Map<Integer, NanotickInstrument> instruments = new HashMap<>();
    /**
     * Maps a security id that is not yet defined to the callbacks waiting for it. An entry is
     * dropped once its callbacks have run.
     */
    private final TreeMap<Integer, LinkedList<Runnable>> pendingOnInstrument = new TreeMap<>();
    /**
     * Set to true only in selectInstruments and never reset. After that, definitions are ignored
     * and events are forwarded.
     */
    private boolean ready; // shows whether all definitions are read and loaded
    private HashSet<Integer> subscribedSecurityIds = new HashSet<>();
    /**
     * Count of one, so the first countDown releases every waiter. Later calls have no effect.
     */
    private CountDownLatch definitionsLatch = new CountDownLatch(1); //indicates if all definitions were parsed

    private NanotickReplayProvider provider;
    private CmeMdHandler mdHandler;

    /**
     * Must run before any event arrives, because the callbacks read the provider. A filter is
     * added only for ids already in subscribedSecurityIds, so with an empty set no filter is
     * added.
     */
    public void attachHandlers(CmeMdHandler mdHandler,
                               NanotickReplayProvider provider) {
        this.mdHandler = mdHandler;
        this.provider = provider;
        for (Integer securityId : subscribedSecurityIds) {
            mdHandler.addSecurityIdFilter(securityId);
        }
    }


    /**
     * Blocks with no timeout until a book or trade event, or a replay error, counts the latch
     * down.
     */
    public void awaitDefinitions() throws InterruptedException {
        this.definitionsLatch.await();
    }

    /**
     * Builds one instrument per definition. The multiplier comes either from this definition's
     * unit quantity or, for definitions with group 555, from another instrument once that one is
     * known.
     */
    @Override
    public synchronized void onSecurityDefinition(SecurityDefinitionEventArgs args) {

        if (this.ready)
            return; //don't add new instruments, if all instruments are already chosen

        IMessage definitionMessage = args.getDefinition().getDefinitionMessage();
        String exchange = definitionMessage.getString(207);
        String securityType = definitionMessage.getString(461);
        String securityGroup = args.getDefinition().getSecurityGroup();
        String symbol = args.getDefinition().getSymbol();
        int securityId = args.getDefinition().getSecurityId();

        // Tick size in display units: decimal field 969 times the display factor. For example, 25
        // with a factor of 0.01 gives 0.25.
        double pips = args.getDefinition().getDefinitionMessage().getDecimal(969).toBigDecimal().doubleValue() *
                args.getDefinition().getDisplayFactor().toBigDecimal().doubleValue();

        String alias = NanotickReplayProvider.formatAlias(exchange, symbol);

        NanotickInstrument instrument = new NanotickInstrument();
        instrument.alias = alias;
        instrument.orderBook = new OrderByOrderBook();

        instrument.displayFactor = args.getDefinition().getDisplayFactor()
                .toBigDecimal().doubleValue();
        instrument.pips = pips;

        // Stored before the pending callbacks at the end run, so any callback that looks this id
        // up finds it.
        this.instruments.put(securityId, instrument);
        if (definitionMessage.contains(555)) {
            IGroup group = definitionMessage.getGroup(555);
            // Only the first entry of the group is read.
            group.next();
            int dependencyId = group.getInt(602);

            // Copies the multiplier of the instrument this one depends on. Until the callback
            // runs, instrumentInfo stays null, so selectInstruments leaves the instrument out.
            Runnable runnable = () -> {
                double multiplier = this.instruments.get(dependencyId).instrumentInfo.multiplier;
                instrument.instrumentInfo = new SourcedInstrumentInfo(symbol, exchange, securityType, pips, multiplier, symbol, securityGroup);
            };
            // If the dependency is already defined, the callback runs now; otherwise it is queued
            // under the dependency's id.
            if (this.instruments.containsKey(dependencyId)) {
                runnable.run();
            } else {
                LinkedList<Runnable> list = this.pendingOnInstrument.get(dependencyId);
                if (list == null) {
                    list = new LinkedList<>();
                    this.pendingOnInstrument.put(dependencyId, list);
                }
                list.add(runnable);
            }

        } else {
            ScaledDecimal unitOfMeasureQty = args.getDefinition().getUnitOfMeasureQty();
            double multiplier;
            // A definition without a unit quantity is logged and falls back to a multiplier of
            // 1.0.
            if (unitOfMeasureQty == null) {
                Log.warn(String.format("Instrument %s has unitOfMeasureQty=%s and unitOfMeasure=%s", alias, unitOfMeasureQty, args.getDefinition().getUnitOfMeasure()));
                multiplier = 1.0;
            } else {
                multiplier = unitOfMeasureQty.toBigDecimal().doubleValue();
            }

            instrument.instrumentInfo = new SourcedInstrumentInfo(symbol,
                    exchange,
                    securityType,
                    pips,
                    multiplier,
                    symbol,
                    securityGroup);
        }

        // Runs after this instrument's info is set, so the callbacks that depend on it can read
        // its multiplier.
        if (this.pendingOnInstrument.containsKey(securityId)) {
            for (Runnable runnable : this.pendingOnInstrument.get(securityId)) {
                runnable.run();
            }
            this.pendingOnInstrument.remove(securityId); // cleaning memory
        }

    }

    @Override
    public void onSecurityDefinitionRemoved(SecurityDefinitionEventArgs args) {
        // Only logs. The instrument stays in the map and keeps receiving events.
        Log.error("onSecurityDefinitionRemoved <NOT IMPLEMENTED> "
                + args.toString());
    }

    @Override
    public synchronized void onMarketByOrderBookChanged(MarketByOrderBookChangedEventArgs args) {
        // The first event after the definitions marks the end of the definition phase. It is
        // dropped rather than applied to a book.
        if (!this.ready) {
            //enough decoding instruments
            this.definitionsLatch.countDown();
            return;
        }
        // The clock advances before the subscription check, so events of unselected ids also move
        // time forward.
        setCurrentTime(args.getSendingTime());

        int securityId = args.getBook().getSecurityId();
        if (!this.subscribedSecurityIds.contains(securityId))
            return;

        Side side = args.getSide();
        if (side == Side.UNSPECIFIED) {
            throw new UnsupportedOperationException("Unspecified side of an order");
        }

        NanotickInstrument instrument = instruments.get(securityId);
        String alias = instrument.alias;
        BookChangeType bookChangeType = args.getBookChangeType();
        boolean isBuy = side == Side.BUY;
        // Converts the raw price to ticks: displayFactor 0.01, raw price 425000 and pips 0.25 give
        // 4250 / 0.25 = 17000.
        int price = (int) Math.round(instrument.displayFactor * args.getPrice().toBigDecimal().doubleValue() / instrument.pips);
        int size = (int) args.getQuantity();
        OrderByOrderBook orderBook = instrument.orderBook;
        long orderId = args.getOrderId();
        switch (bookChangeType) {
            case UNKNOWN_BOOK_CHANGE:
                throw new UnsupportedOperationException("UNKNOWN_BOOK_CHANGE not supported yet");
            case ADD:
                // Sends the size value returned by the book for this price level, cast to int.
                sendDepth(alias, isBuy, price, (int) orderBook.addOrder(orderId, isBuy, price, size));
                break;
            case CHANGE:
                OrderByOrderBook.OrderUpdateResult result = orderBook.updateOrder(orderId, price, size);
                sendDepth(alias, isBuy, price, (int) result.toSize);
                // When an order moves to another price, the level it left also gets an update with
                // its remaining size.
                if (price != result.fromPrice) { // send another depth update if price has changed
                    sendDepth(alias, isBuy, result.fromPrice, (int) result.fromSize);
                }
                break;
            case REMOVE:
                sendDepth(alias, isBuy, price, (int) orderBook.removeOrder(orderId));
                break;
            case DELETE_THRU:
                throw new UnsupportedOperationException("DELETE_THRU not supported yet");
            case DELETE_FROM:
                throw new UnsupportedOperationException("DELETE_FROM not supported yet");
            case OVERLAY:
                throw new UnsupportedOperationException("OVERLAY not supported yet");
        }
    }

    /**
     * Call after awaitDefinitions has returned, so that the definitions have been collected.
     */
    public synchronized void selectInstruments() {
        this.provider.adminListeners.forEach(l -> l.onUserMessage(new CombinedEvent()));
        Map<String, SourcedInstrumentInfo> map;
        
        try {
            // Collectors.toMap throws IllegalStateException when two instruments share an alias;
            // the error is logged and rethrown.
            map = instruments.entrySet().stream()
                    .filter(e -> e.getValue().instrumentInfo != null)
                    .map(e -> new AbstractMap.SimpleEntry<>(e.getValue().alias, e.getValue().instrumentInfo))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        } catch (Exception e) {
            Log.error("", e);
            throw e;
        }
        
        Collection<String> selectedAliases = this.provider.chooseInstruments(map);
        // Selection is by alias, so every security id whose alias was chosen is subscribed.
        Collection<Integer> selectedIds = instruments.entrySet().stream()
            .filter(e -> selectedAliases.contains(e.getValue().alias))
            .map(Map.Entry::getKey)
            .collect(Collectors.toList());
        this.subscribedSecurityIds.addAll(selectedIds);
        
        // Set before listeners are notified, so events that arrive from now on are forwarded. An
        // empty selection ends the replay at once.
        this.ready = true;
        if (selectedIds.isEmpty()) {
            provider.notifyFileEnd();
        }

        for (String selectedAlias : selectedAliases) {
            // An alias that is not in the offered map is announced with null info.
            InstrumentInfo info = map.get(selectedAlias);
            this.provider.instrumentListeners.forEach(l -> l.onInstrumentAdded(selectedAlias, info));
        }
    }

    /**
     * Times must not decrease; equal timestamps are accepted. Each call counts startLatch down,
     * which has no effect once it is at zero.
     */
    public void setCurrentTime(long timestamp) {
        if (timestamp < this.provider.currentTime)
            throw new IllegalArgumentException("Timestamps in invalid order");
        this.provider.currentTime = timestamp;
        this.provider.startLatch.countDown();
    }

    @Override
    public synchronized void onSecurityStatusChanged(SecurityStatusChangedEventArgs args) {
        Log.debug("onSecurityStatusChanged() : " + args.toString());
    }

    @Override
    public synchronized void onTrade(TradeEventArgs args) {
        // Same gate as for book changes: a trade that arrives before selection only releases the
        // definitions latch.
        if (!this.ready) {
            this.definitionsLatch.countDown();
            return;
        }
        setCurrentTime(args.getSendingTime());

        int securityId = args.getSecurityId();
        if (!this.subscribedSecurityIds.contains(securityId))
            return;

        // Trades without an aggressor side are skipped, though they have already advanced the
        // clock.
        if (args.getAggressorSide() == Side.UNSPECIFIED) {
            Log.warn("Trade aggressor unknown, ignoring the trade");
            return;
        }

        boolean isBuy = args.getAggressorSide() == Side.BUY;
        NanotickInstrument instrument = instruments.get(securityId);
        String alias = instrument.alias;
        double displayFactor = instrument.displayFactor;
        // Same tick conversion as for book changes, with the multiplication done in a different
        // order.
        int price = (int) Math.round(args.getPrice().toBigDecimal().doubleValue() * displayFactor / instrument.pips);

        sendTrade(alias, price, new TradeInfo(false, isBuy), args.getSize());
    }

    public synchronized void sendTrade(String alias, int price, TradeInfo info, int size) {
        // Fans out to every data listener on the caller's thread, while holding this object's
        // lock.
        this.provider.dataListeners.forEach(l -> l.onTrade(alias, price, size, info));
    }

    public synchronized void sendDepth(String alias, boolean isBuy, int price, int size) {
        this.provider.dataListeners.forEach(l -> l.onDepth(alias, isBuy, price, size));
    }

    @Override
    public void onReplayError(ErrorEventArgs args) {
        // the replay ends here: release the start that waits for definitions or the first event
        this.definitionsLatch.countDown();
        this.provider.startLatch.countDown();
        // Rethrows the error on a new thread, so it surfaces as that thread's uncaught exception
        // and not inside the handler's callback.
        new Thread(() -> {
            throw new RuntimeException(args.getException());
        }).start();
    }

    @Override
    public synchronized void onReplayFinished() {
        // Normal end of replay. The provider gets the same end-of-file notice that an empty
        // selection triggers.
        this.provider.notifyFileEnd();
    }

    public void onMarketByOrderBookChangesReset(OrderBookEventArgs args) {
        throw new UnsupportedOperationException("Not supported yet");
    }

    /**
     * Per-security state. instrumentInfo is null until a multiplier is known, and orderBook holds
     * the resting orders used to compute level sizes.
     */
    static class NanotickInstrument {

        double displayFactor;
        double pips;
        String alias;
        SourcedInstrumentInfo instrumentInfo;
        OrderByOrderBook orderBook;

        /**
         * Instances are created only by the enclosing handler.
         */
        private NanotickInstrument() {}

        @Override
        public String toString() {
            return "NanotickInstrument [displayFactor=" + displayFactor + ", pips=" + pips + ", alias=" + alias
                    + ", instrumentInfo=" + instrumentInfo + ", orderBook=" + orderBook + "]";
        }
    }
}

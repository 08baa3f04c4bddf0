/*
 * Bridges a native trading adapter to Layer1 data, instrument, admin and trading listeners; the
 * constructor creates the adapter with this object as its listener. Most adapter callbacks re-post
 * their work to one single-thread executor, so instrument resolution, depth, trades, status and
 * order events are handled one at a time in arrival order. Resolution builds the state for each
 * alias: an InstrumentEntry whose DepthTracker2 feeds an OrderBook and the data listeners, and a
 * DepthBook that turns row-based depth into levels for that tracker. Orders go out through
 * sendOrder and updateOrder and come back through on_new_order, on_order_updated, on_execution and
 * on_order_cancelled, which keep OrderInfoBuilders keyed by the adapter's exchange argument. login
 * opens a gate that resolution and account selection wait on, and the first event of nearly any
 * kind reports login success once.
 */
package velox.bookmap;

import bookmap.adapter.InstrumentResolutionResponse;
import bookmap.adapter.ProvidersFactory;
import bookmap.adapter.nt.INtListener;
import bookmap.adapter.nt.INtProvider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.AccountInfo;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeaturesBuilder;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.OrderCancelParameters;
import velox.api.layer1.data.OrderDuration;
import velox.api.layer1.data.OrderInfoBuilder;
import velox.api.layer1.data.OrderMoveParameters;
import velox.api.layer1.data.OrderMoveToMarketParameters;
import velox.api.layer1.data.OrderResizeParameters;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.SimpleOrderSendParameters;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.data.SystemTextMessageType;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.utils.OrderBook;
import velox.api.layer1.messages.SelectAccountMessage;

/**
 * The listener lists, the instruments map, orderBuilders and the publish helpers used here are
 * inherited from AbstractLayer1Provider.
 */
public class NinjaTraderProvider extends AbstractLayer1Provider implements INtListener {

    /**
     * Created once in the constructor; every outgoing call (send, cancel, modify, shut_down) goes
     * through it.
     */
    private INtProvider ninjaProvider;

    // Set once login() has been called; callbacks from the adapter wait for it
    private boolean ready = false;

    /**
     * Monitor for ready: awaitReady waits on it and openReadyGate notifies all waiters.
     */
    private final Object readyLock = new Object();

    /**
     * Row-to-level converters per alias, created at resolution; on_depth_data routes rows through
     * them into the depth tracker for that alias.
     */
    private final HashMap<String, DepthBook> depthHandlers = new HashMap<>();
    /**
     * Last trade price per alias, written by on_trade and read by on_status, both on
     * eventExecutor.
     */
    private final HashMap<String, Double> lastTradePrices = new HashMap<>();
    /**
     * Maps the order id returned by send_order to the caller's client id, so on_new_order can
     * attach it to the builder.
     */
    private final HashMap<String, String> orderClientIds = new HashMap<>();

    /**
     * Single worker thread: callbacks queue their work here, so the shared maps change on one
     * thread in arrival order.
     */
    private ExecutorService eventExecutor = Executors.newSingleThreadExecutor();

    /**
     * Guards the check-and-set of loggedIn, so onLoginSuccessful goes out at most once even when
     * several threads call notifyLoginSuccessful.
     */
    private Object loginLock = new Object();

    private volatile boolean loggedIn = false;

    /**
     * InstrumentInfo per alias, kept so subscribe can announce the instrument again.
     */
    private Map<String, InstrumentInfo> instrumentInfos = new HashMap<>();

    /**
     * Maps each resolved symbol to its alias; a later resolution with the same symbol replaces the
     * earlier alias.
     */
    private Map<String, String> symbolToAlias = new HashMap<>();

    /**
     * Full book per alias, updated by the depth tracker callback and replayed when a snapshot is
     * pending.
     */
    private Map<String, OrderBook> orderBooks = new HashMap<>();

    // Aliases whose whole book is replayed to listeners on the next depth update
    private Set<String> pendingSnapshots = new HashSet<>();

    /**
     * Calls ClrLoader.loadClr() and enables raw-data recording before the adapter is created with
     * this object as listener and the given pipe name.
     */
    public NinjaTraderProvider(String ninjaPipeName) {
        ClrLoader.loadClr();
        RawDataRecorder.enableRawDataRecording();
        this.ninjaProvider = ProvidersFactory.CreateNtProvider(this, ninjaPipeName);
    }

    /**
     * Sends onLoginSuccessful to every admin listener once; later calls find loggedIn true and do
     * nothing. Most callbacks call it first, so whichever event arrives first reports the login.
     */
    private void notifyLoginSuccessful() {
        synchronized (loginLock) {
            if (!loggedIn) {
                loggedIn = true;
                for (Layer1ApiAdminListener listener : adminListeners) {
                    listener.onLoginSuccessful();
                }
            }
        }
    }

    /**
     * Sets ready and wakes every thread blocked in awaitReady; later awaitReady calls return at
     * once.
     */
    public void openReadyGate() {
        synchronized (readyLock) {
            ready = true;
            readyLock.notifyAll();
        }
    }

    /**
     * Blocks the caller until openReadyGate has run, re-checking ready after each wake-up. An
     * interrupt is logged and rethrown as RuntimeException.
     */
    private void awaitReady() {
        synchronized (readyLock) {
            while (!ready) {
                try {
                    readyLock.wait();
                } catch (InterruptedException e) {
                    Log.error("should not happen", e);
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Runs on the caller's thread. Lookup is by symbol only, which matches getSupportedFeatures
     * reporting exchange and type as unused for subscription.
     */
    @Override
    public void subscribe(SubscribeInfo subscribeInfo) {
        String symbol = subscribeInfo.symbol;
        String instrumentAlias = symbolToAlias.get(symbol);
        // No resolution has produced this symbol yet, so the user gets guidance text and the
        // instrument is reported as not found.
        if (instrumentAlias == null) {
            notifyInstrumentNotFound(subscribeInfo);
            return;
        }
        InstrumentEntry instrumentEntry = instruments.get(instrumentAlias);
        // The alias is known but has no entry: returns without any notification.
        if (instrumentEntry == null) {
            return;
        }
        instrumentEntry.subscribed = true;
        InstrumentInfo instrumentInfo = instrumentInfos.get(instrumentAlias);
        // Announces the instrument again with the InstrumentInfo stored at resolution.
        notifyLoginSuccessful();
        for (Layer1ApiInstrumentListener listener : instrumentListeners) {
            listener.onInstrumentAdded(instrumentAlias, instrumentInfo);
        }
        instrumentEntry.subscribed = true;
        // The next depth update for this alias replays the whole OrderBook instead of forwarding
        // one level; see the tracker callback in OnInstumentResolutionCompleted.
        pendingSnapshots.add(instrumentAlias);
    }

    /**
     * Clearing subscribed makes on_trade drop trades and stops single-level depth forwarding; the
     * alias's books and maps stay in place.
     */
    @Override
    public void unsubscribe(String s) {
        InstrumentEntry instrumentEntry = instruments.get(s);
        if (instrumentEntry == null) {
            return;
        }
        instrumentEntry.subscribed = false;
        notifyLoginSuccessful();
        for (Layer1ApiInstrumentListener listener : instrumentListeners) {
            listener.onInstrumentRemoved(s);
        }
    }

    /**
     * The gate opens at once, releasing waiting resolution and account callbacks; the login notice
     * is queued on the executor behind any pending events. loginData is not read.
     */
    @Override
    public void login(LoginData loginData) {
        openReadyGate();
        eventExecutor.submit(() -> notifyLoginSuccessful());
    }

    @Override
    public String getSource() {
        return "NinjaTrader";
    }

    /**
     * A known instrument entry for the resolved alias is required; otherwise LayerException is
     * thrown.
     */
    @Override
    public void sendOrder(OrderSendParameters orderSendParameters) {
        String instrumentAlias = resolveAlias(orderSendParameters);
        InstrumentEntry instrumentEntry = instruments.get(instrumentAlias);
        if (instrumentEntry == null) {
            throw new LayerException("You should subscribe to instrument data before you can send orders.");
        }

        // getClass() equality accepts only exactly SimpleOrderSendParameters; subclasses and other
        // parameter types send nothing.
        if (orderSendParameters.getClass() == SimpleOrderSendParameters.class) {
            SimpleOrderSendParameters orderSendParametersTyped = (SimpleOrderSendParameters) orderSendParameters;
            double stopPrice = orderSendParametersTyped.stopPrice;


            double limitPrice = orderSendParametersTyped.limitPrice;

            // The duration's enum name, for example GTC, is passed as the time-in-force string.
            String timeInForce = orderSendParametersTyped.duration.name();

            int takeProfitOffset = orderSendParametersTyped.takeProfitOffset;

            int stopLossOffset = orderSendParametersTyped.stopLossOffset;

            // Holding orderBuilders across send_order and the put means an on_new_order that runs
            // on the executor during the call waits for the lock, then finds the client id for the
            // returned order id.
            synchronized (orderBuilders) {
                String orderId = ninjaProvider.send_order(instrumentAlias, orderSendParametersTyped.clientId, orderSendParametersTyped.isBuy,
                        limitPrice, stopPrice, orderSendParametersTyped.trailingStep, takeProfitOffset, stopLossOffset, orderSendParametersTyped.takeProfitClientId,
                        orderSendParametersTyped.stopLossClientId, orderSendParametersTyped.stopLossTrailingStep, orderSendParametersTyped.size,
                        timeInForce);
                orderClientIds.put(orderId, orderSendParametersTyped.clientId);
            }
        }
    }

    /**
     * Needs a builder for orderId, which exists only after on_new_order for that id; its alias is
     * used for the adapter call. Dispatch is on the exact runtime class.
     */
    @Override
    public void updateOrder(OrderUpdateParameters orderUpdateParameters) {
        String orderId = orderUpdateParameters.orderId;
        OrderInfoBuilder orderInfoBuilder = orderBuilders.get(orderUpdateParameters.orderId);

        String aliasForSending = orderInfoBuilder.getInstrumentAlias();


        if (orderUpdateParameters.getClass() == OrderCancelParameters.class) {
            ninjaProvider.cancel_order(aliasForSending, orderId);
        } else {
            if (orderUpdateParameters.getClass() == OrderMoveParameters.class) {
                OrderMoveParameters orderMoveParametersTyped = (OrderMoveParameters) orderUpdateParameters;

                // Stop and limit are both sent, with whatever values the move parameters hold.
                ninjaProvider.ModifyOrderPrice(aliasForSending, orderId, orderMoveParametersTyped.stopPrice,
                        orderMoveParametersTyped.limitPrice);
            } else {
                if (orderUpdateParameters.getClass() == OrderMoveToMarketParameters.class) {
                    throw new UnsupportedOperationException("Not implemented for Ninja");
                } else {
                    if (orderUpdateParameters.getClass() == OrderResizeParameters.class) {
                        OrderResizeParameters orderResizeParametersTyped = (OrderResizeParameters) orderUpdateParameters;

                        ninjaProvider.ModifyOrderSize(aliasForSending, orderId, orderResizeParametersTyped.size);
                    }
                }
            }
        }
    }


    @Override
    public void close() {
        ninjaProvider.shut_down();
    }

    @Override
    public void onOrderExecuted(int i, double v, String s, long l, String s1) {

    }

    @Override
    public void onOrderUpdated(String s, String s1, String s2, boolean b, String s3, double v, double v1,
                               boolean b1, long l, int i, int i1, double v2, String s4, String s5) {

    }

    @Override
    public void on_aux(String s) {

    }

    @Override
    public void on_depth_incr(String s, boolean b, int[] ints, int[] ints1) {

    }

    @Override
    public void on_execution(String s, String s1, String s2, int i, double v, boolean b) {

    }

    @Override
    public void on_order_deleted(String s, String s1, int i, int i1, int i2) {

    }

    @Override
    public void on_order_filled(String s, String s1, int i, int i1, int i2) {

    }

    @Override
    public void on_order_rejected(String s, String s1, boolean b, double v, int i) {

    }

    @Override
    public void on_order_submitted(String s, String s1, boolean b, int i, int i1, double v, String s2, String s3) {

    }

    @Override
    public void on_order_updated(String s, String s1, int i, int i1, int i2, int i3, double v, String s2,
                                 String s3) {

    }

    @Override
    public void on_snapshot(String s, double v, int i, double v1, int i1) {

    }

    /**
     * The price arrives as text; an unparsable value leaves doublePrice NaN, which carries into
     * both P&L values.
     */
    @Override
    public void on_status(String symbol, double positionValue, int positionQty, String price, int orderId,
                          int orderQty, int pendingQty) {
        eventExecutor.execute(() -> {
            notifyLoginSuccessful();
            double doublePrice = Double.NaN;
            try {
                doublePrice = Double.parseDouble(price);
            } catch (NumberFormatException e) {

            }
            double realizedPl = Double.NaN;
            InstrumentEntry instrumentEntry = instruments.get(symbol);
            if (instrumentEntry != null) {
                // Zero quantity gives 0; otherwise the result is (last trade − status price) × qty
                // × multiplier. Example: last 101, price 100, qty 2, multiplier 50 gives 100. An
                // unknown instrument, no recorded trade, or a NaN price gives NaN.
                realizedPl = positionQty == 0 ? 0.0 : (lastTradePrices.getOrDefault(symbol,
                        Double.NaN) - doublePrice) * positionQty * instrumentEntry.getInstrumentInfo().multiplier;
            }
            // Adds price × qty × multiplier to positionValue; with price 100, qty 2 and multiplier
            // 50 that adds 10000. It stays positionValue when the price is NaN or the instrument
            // is unknown.
            double positionPl = positionValue;

            if (!Double.isNaN(doublePrice) && instrumentEntry != null) {
                positionPl += doublePrice * positionQty * instrumentEntry.getInstrumentInfo().multiplier;
            }

            // The second and third arguments are realizedPl and positionPl minus realizedPl; the
            // empty string fills the next parameter.
            super.onStatus(symbol, realizedPl, positionPl - realizedPl, "", positionQty, doublePrice, pendingQty,
                    orderId, orderQty);
        });

    }


    /**
     * Zero prices are dropped, as are trades for unknown or unsubscribed aliases; the price is
     * recorded for on_status only after these checks.
     */
    @Override
    public void on_trade(String alias, double price, int size, int sizeMultiplier, int optionType, String exchange) {
       eventExecutor.execute(() -> {
            notifyLoginSuccessful();
            if (!isNonZeroPrice(price, optionType)) {
                return;
            }
            InstrumentEntry instrumentEntry = instruments.get(alias);
            if (instrumentEntry == null) {
                Log.debug("on_data: unknown instrument: " + alias);
                return;
            }
            if (!instrumentEntry.subscribed) {
                return;
            }

            lastTradePrices.put(alias, price);
            double pips = instrumentEntry.getInstrumentInfo().pips;
            // Not rounded, unlike depth prices: 4500.25 with pips 0.25 gives 18001.0, and an
            // off-grid price keeps its fraction.
            double tickPrice = price / pips;
            boolean is_otc = false;
            // The side is decided by the entry's depth tracker from tickPrice; the execution-start
            // flag comes from the execution tracker given the price, exchange and side.
            boolean is_bid = instrumentEntry.depthTracker.isBidAggressor(tickPrice);
            boolean is_unknown = false;
            TradeInfo tradeInfo =
                    new TradeInfo(is_otc, is_bid, instrumentEntry.executionTracker.isExecutionStart(tickPrice, exchange, is_bid, is_unknown), is_unknown);
            for (Layer1ApiDataListener listener : dataListeners) {
                listener.onTrade(alias, tickPrice, size, tradeInfo);
            }
        });
    }

    @Override
    public void on_warn(String s, boolean b) {

    }

    /**
     * Blocks the adapter's calling thread in awaitReady until the gate is open, then builds the
     * alias's state on the executor. Failed resolutions are ignored.
     */
    @Override
    public void OnInstumentResolutionCompleted(InstrumentResolutionResponse instrumentResolutionResponse) {
        awaitReady();
        eventExecutor.execute(() -> {
            notifyLoginSuccessful();
            if (instrumentResolutionResponse.isSuccessfull()) {
                InstrumentInfo instrumentInfo = new InstrumentInfo(instrumentResolutionResponse.getResolvedSymbolName(),
                        instrumentResolutionResponse.getResolvedExchangeName(),
                        instrumentResolutionResponse.getResolvedInstrumentType(),
                        instrumentResolutionResponse.getInstumentPips(),
                        instrumentResolutionResponse.getPriceMultiplier(),
                        instrumentResolutionResponse.getInstrumentFullName(), false);

                String entryAlias = instrumentResolutionResponse.getInstrumentAlias();
                // The OrderBook must exist before the tracker callback can run, since the callback
                // reads it from orderBooks.
                orderBooks.put(entryAlias, new OrderBook());
                InstrumentEntry instrumentEntry = new InstrumentEntry(entryAlias, instrumentInfo,
                        new DepthTracker2(entryAlias, getSource(), (isBid, price, size) ->  {
                            OrderBook orderBook = orderBooks.get(entryAlias);
                            orderBook.onUpdate(isBid, price, size);
                            InstrumentEntry instrumentEntry1 = instruments.get(entryAlias);
                            // Without a pending snapshot, the level goes to data listeners only
                            // while the alias is subscribed.
                            if (!pendingSnapshots.contains(entryAlias)) {
                                if (instrumentEntry1.subscribed) {
                                    for (Layer1ApiDataListener listener : dataListeners) {
                                        listener.onDepth(entryAlias, isBid, price, size);
                                    }
                                }
                            } else {

                                // An empty book keeps the snapshot pending, so the replay waits
                                // for an update that leaves some level in the book.
                                if (orderBook.isEmpty()) {
                                    //Skip sending data
                                    return;
                                }

                                // Cleared before the replay, so later updates return to
                                // single-level forwarding. The replay sends every ask level, then
                                // every bid level, including the level just applied, with sizes
                                // narrowed from long to int.
                                pendingSnapshots.remove(entryAlias);

                                Map<Integer, Long> map = orderBook.getAskMap();
                                Set<Integer> keySet = map.keySet();
                                for (Integer key : keySet) {
                                    for (Layer1ApiDataListener listener : dataListeners) {
                                        listener.onDepth(entryAlias, false, key, map.get(key).intValue());
                                    }
                                }
                                map = orderBook.getBidMap();
                                keySet = map.keySet();
                                for (Integer key : keySet) {
                                    for (Layer1ApiDataListener listener : dataListeners) {
                                        listener.onDepth(entryAlias, true, key, map.get(key).intValue());
                                    }
                                }
                            }
                        }), null);
                // The entry is registered and marked subscribed at once, so depth and trades flow
                // before any subscribe call.
                instruments.put(entryAlias, instrumentEntry);
                instrumentEntry.subscribed = true;
                // The DepthBook turns row updates into levels; zero-size levels are not passed to
                // setLevel.
                depthHandlers.put(entryAlias, new DepthBook((isBid, price, size) -> {
                    if (size != 0) {
                        instrumentEntry.depthTracker.setLevel(isBid, price, size);
                    }
                }));

                instrumentInfos.put(entryAlias, instrumentInfo);
                String symbol = instrumentInfo.symbol;
                // Lets subscribe find this alias by symbol; a repeated symbol overwrites the
                // earlier alias.
                symbolToAlias.put(symbol, entryAlias);
                for (Layer1ApiInstrumentListener listener : instrumentListeners) {
                    listener.onInstrumentAdded(entryAlias, instrumentInfo);
                }
            }
        });
    }

    /**
     * Only rawPrice is checked, against an absolute 1e-6 threshold; the second parameter does not
     * affect the result. Callers pass an option type or a size there.
     */
    protected boolean isNonZeroPrice(double rawPrice, int size) {
        return Math.abs(rawPrice) > 1e-6;
    }

    /**
     * Only notifies listeners, passing the symbol argument as the alias; the second argument is
     * unused and no maps are cleared.
     */
    @Override
    public void remove_instrument(String symbol, String nothing) {
        eventExecutor.execute(() -> {
            notifyLoginSuccessful();
            for (Layer1ApiInstrumentListener listener: instrumentListeners) {
                listener.onInstrumentRemoved(symbol);
            }
        });
    }

    @Override
    public void add_listener(INtProvider iNtProvider) {

    }

    /**
     * When debugging is on, the raw call is recorded before queuing; the queued work rounds the
     * price to ticks and sets the tracker's best level. Subscription is not checked on this path.
     */
    @Override
    public void on_data(String alias, boolean is_bid, double price, long size) {
        if (AppConfig.debugEnabled) {
            notifyLoginSuccessful();
            onRawData("on_data(" + alias + "," + is_bid + "," + price + "," + size);
        }
        eventExecutor.execute(() -> {
            notifyLoginSuccessful();
            if (!isNonZeroPrice(price, (int) size)) {
                return;
            }
            InstrumentEntry instrumentEntry = instruments.get(alias);
            if (instrumentEntry == null) {
                Log.debug("on_data: unknown instrument: " + alias);
                return;
            }

            // Rounds to the nearest tick: 4500.26 with pips 0.25 is 18001.04, giving 18001.
            int pipsBasedPrice = (int) Math.round(price / instrumentEntry.getInstrumentInfo().pips);
            instrumentEntry.depthTracker.setBest(is_bid, pipsBasedPrice,
                    (int) size);
        });
    }

    /**
     * Each depth row goes through the alias's DepthBook, which emits levels into the depth tracker
     * and from there into the OrderBook callback.
     */
    @Override
    public void on_depth_data(String instrumentAlias, int priceCurrency, String exchangeName, int rowNum, int rowCount, double price,
                              long size) {
        if (AppConfig.debugEnabled) {
            notifyLoginSuccessful();
            onRawData("on_depth_data(" + instrumentAlias + "," + priceCurrency + "," + exchangeName + "," + rowNum +
                    "," + rowCount + "," + price + "," + size);
        }
        eventExecutor.execute(() -> {
            notifyLoginSuccessful();
            int pipsBasedPrice;
            // Rows with a non-empty exchange name or a negative row number are dropped.
            if (exchangeName.isEmpty() && rowNum >= 0) {
                InstrumentEntry instrumentEntry = instruments.get(instrumentAlias);
                if (instrumentEntry == null) {
                    Log.debug("on_depth_data: unknown instrument: " + instrumentAlias);
                    return;
                }
                DepthBook depthBook = depthHandlers.get(instrumentAlias);
                // depthHandlers gets its entry in the same resolution step that adds the
                // instrument, so a known alias has a DepthBook.
                assert depthBook != null;
                pipsBasedPrice = (int) Math.round(price / instrumentEntry.getInstrumentInfo().pips);
                depthBook.update(rowNum, rowCount, priceCurrency, pipsBasedPrice, (int) size);
            }
        });
    }

    /**
     * Converts the four prices to ticks with rounding, for example high 4510.5 with pips 0.25
     * becomes 18042, and sends them to admin listeners as a BarMessage.
     */
    @Override
    public void OnYesterdayBar(String instrumentAlias, double o, double h, double l, double c) {
        if (AppConfig.debugEnabled) {
            onRawData("OnYesterdayBar(" + instrumentAlias + "," + o + "," + h + "," + l + "," + c + ")");
        }
        eventExecutor.execute(() -> {
            int open = 0;
            int high = 0;
            int low = 0;
            int close = 0;
            InstrumentEntry instrumentEntry = instruments.get(instrumentAlias);
            if (instrumentEntry == null) {
                Log.debug("OnYesterdayBar: unknown instrument: " + instrumentAlias);
                return;
            }
            open = (int) Math.round(o / instrumentEntry.getInstrumentInfo().pips);
            high = (int) Math.round(h / instrumentEntry.getInstrumentInfo().pips);
            low = (int) Math.round(l / instrumentEntry.getInstrumentInfo().pips);
            close = (int) Math.round(c / instrumentEntry.getInstrumentInfo().pips);
            BarMessage barMessage = new BarMessage(instrumentAlias, open, high, low, close);
            for (Layer1ApiAdminListener listener: adminListeners) {
                listener.onUserMessage(barMessage);
            }
        });

    }

    /**
     * Looks up the order by the exchange argument, the same key on_new_order stores under;
     * executions for unknown orders are dropped.
     */
    @Override
    public void on_execution(String alias, String exchange, String executionId, boolean is_filled,
                             double filledPrice, int filledQty) {
        eventExecutor.execute(() -> {
            notifyLoginSuccessful();
            synchronized (orderBuilders) {
                OrderInfoBuilder builder = orderBuilders.get(exchange);
                if (builder != null) {
                    // Each execution gets a fresh random UUID as its id; the executionId argument
                    // is not used.
                    super.publishExecution(new ExecutionInfo(exchange, filledQty, filledPrice,
                            UUID.randomUUID().toString(), getCurrentTime()));
                    // A filled flag changes only the status; the unfilled quantity is not updated
                    // here.
                    if (is_filled) {
                        builder.setStatus(OrderStatus.FILLED);
                        super.publishOrderUpdate(builder.build());
                    }
                }
            }
        });
    }

    /**
     * Creates and registers the builder for an order reported by the adapter, keyed by the
     * exchange argument.
     */
    @Override
    public void on_new_order(String alias, String exchange, String ordTypeName, boolean is_buy, double stopPipsBasedPrice,
                             double limitPipsBasedPrice, int remainingQty) {
        eventExecutor.execute(() -> {
            notifyLoginSuccessful();
            synchronized (orderBuilders) {
                // Null for orders not sent through sendOrder, or whose id differs from the value
                // send_order returned.
                String clientId = orderClientIds.get(exchange);
                OrderType type = OrderType.valueOfLoose(ordTypeName);
                // An order type string that valueOfLoose cannot map makes the order ignored, so
                // later updates for it find no builder.
                if (type == null) {
                    return;
                }
                OrderInfoBuilder builder = new OrderInfoBuilder(alias, exchange, is_buy, type, clientId, false);
                orderBuilders.put(exchange, builder);
                builder.setLimitPrice(limitPipsBasedPrice);
                builder.setStopPrice(stopPipsBasedPrice);
                builder.setUnfilled(remainingQty);
                // The duration is always recorded as GTC, whatever was sent.
                builder.setDuration(OrderDuration.GTC);
                builder.setStatus(OrderStatus.WORKING);
                super.publishOrderUpdate(builder.build());
            }
        });
    }

    /**
     * Only orders with a builder are reported; the builder is kept after cancellation.
     */
    @Override
    public void on_order_cancelled(String alias, String exchange) {
        eventExecutor.execute(() -> {
                    notifyLoginSuccessful();
                    synchronized (orderBuilders) {
                        OrderInfoBuilder builder = orderBuilders.get(exchange);
                        if (builder != null) {
                            builder.setStatus(OrderStatus.CANCELLED);
                            super.publishOrderUpdate(builder.build());
                        }
                    }
                }

        );
    }

    @Override
    public void on_order_updated(String alias, String exchange, double stopPipsBasedPrice, double limitPipsBasedPrice,
                                 int remainingQty) {
        eventExecutor.execute(() -> {
            notifyLoginSuccessful();
            synchronized (orderBuilders) {
                OrderInfoBuilder builder = orderBuilders.get(exchange);
                if (builder != null) {
                    // The stop price is overwritten unless it is NaN on a STP or LMT order; that
                    // case instead marks the stop triggered and keeps the old stop. Example: STP
                    // with a NaN stop gets setStopTriggered(true), while MKT with NaN gets stop
                    // NaN.
                    if (!Double.isNaN(stopPipsBasedPrice) || (builder.getType() != OrderType.STP && builder.getType() != OrderType.LMT)) {
                        builder.setStopPrice(stopPipsBasedPrice);
                    } else {
                        builder.setStopTriggered(true);
                    }
                    builder.setUnfilled(remainingQty);

                    // The limit price is always overwritten, NaN included.
                    builder.setLimitPrice(limitPipsBasedPrice);
                    super.publishOrderUpdate(builder.build());
                }
            }
        });
    }

    /**
     * Blocks until the gate is open, then asks admin listeners to choose through a
     * SelectAccountMessage and waits on message.get(). Returns the chosen index, or 0 when there
     * are no admin listeners or the wait is interrupted.
     */
    @Override
    public int select_account(String[] accounts3) {
        awaitReady();
        notifyLoginSuccessful();
        AccountInfo[] accounts = Arrays.stream(accounts3).map(a -> new AccountInfo(a)).toArray(size -> new AccountInfo[size]);
        int selectedAccountNumber = 0;
        if (adminListeners.size() > 0) {
            SelectAccountMessage message = new SelectAccountMessage(accounts);
            for (Layer1ApiAdminListener listener : adminListeners) {
                listener.onUserMessage(message);
            }
            try {
                selectedAccountNumber = message.get();
            } catch (InterruptedException e) {
                Log.error("Account selection failed - using the first one", e);
            }
        }
        return selectedAccountNumber;
    }

    /**
     * Subscription uses the symbol only, since exchange and type are reported unused, matching
     * subscribe's symbol lookup.
     */
    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        Layer1ApiProviderSupportedFeaturesBuilder b = new Layer1ApiProviderSupportedFeaturesBuilder();
        b.setTrading(true);
        b.setSupportedOrderDurations(Arrays.asList(OrderDuration.DAY, OrderDuration.GTC, OrderDuration.FOK, OrderDuration.IOC));
        b.setSupportedStopOrders(Arrays.asList(OrderType.MKT, OrderType.LMT));
        b.setExchangeUsedForSubscription(false);
        b.setTypeUsedForSubscription(false);
        return b.build();
    }

    /**
     * Requires the alias in instruments. The divisor is ticks per price unit: pips 0.25 gives
     * round(4.0) = 4.
     */
    @Override
    public String formatPrice(String alias, double price) {
        InstrumentInfo info = instruments.get(alias).getInstrumentInfo();
        int pricesForDollar = (int) Math.round(1 / info.pips);
        return PriceFormatter.format(SymbolsMapper.getInstance().getPriceFormatForProvider(ProviderType.NINJA, info),
                price, pricesForDollar);
    }

    /**
     * Tells the user, through admin listeners, how to make the instrument available, then reports
     * it not found with the requested symbol, exchange and type.
     */
    private void notifyInstrumentNotFound(SubscribeInfo subscribeInfo) {
        for (Layer1ApiAdminListener listener : adminListeners) {
            listener.onSystemTextMessage("To subscribe to Ninja instrument you need to open a chart in " +
                            "NinjaTrader and add 'Bookmap xRay' indicator.\nFor further details, please contact support " +
                            "support@helpdesk.example",
                    SystemTextMessageType.UNCLASSIFIED);
        }
        for (Layer1ApiInstrumentListener listener : instrumentListeners) {
            listener.onInstrumentNotFound(subscribeInfo.symbol, subscribeInfo.exchange, subscribeInfo.type);
        }
    }
}

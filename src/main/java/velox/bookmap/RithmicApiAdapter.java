/*
 * Connects a RithmicProvider session to Layer1 listeners in both directions. Calls from the
 * platform (subscribe, sendOrder, updateOrder, login, unsubscribe) become provider calls. Provider
 * callbacks arrive through IRithmicListener and become admin, instrument, data, MBO and trading
 * events. Every per-instrument map is keyed by the uppercase alias that makeKey builds. Login
 * creates the provider on a background thread and releases a semaphore once it is assigned; the
 * login success and failure callbacks wait on that semaphore before they notify anyone.
 * Order-by-order depth arrives in bracketed images: each image start cancels the previously sent
 * orders and freezes the book, and each image end unfreezes it.
 */
package velox.bookmap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.Layer1ApiMboDataListener;
import velox.api.layer1.Layer1ApiTradingListener;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.AccountInfo;
import velox.api.layer1.data.DisconnectionReason;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeaturesBuilder;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.LoginFailedReason;
import velox.api.layer1.data.MarketMode;
import velox.api.layer1.data.OcoOrderSendParameters;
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
import velox.api.layer1.data.OsoOrderSendParameters;
import velox.api.layer1.data.SimpleOrderSendParameters;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.data.SystemTextMessageType;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.messages.SelectAccountMessage;
import velox.rithmic.IRithmicListener;
import velox.rithmic.RithmicProvider;

/**
 * The subscriptions, orderBuilders, orderTrackers and listener collections used here are not
 * declared in this class, so they are inherited from BaseTradingProvider.
 */
public class RithmicApiAdapter extends BaseTradingProvider implements IRithmicListener {
    /**
     * Holds the latest status per alias, replaced on each onStatus call. refreshStatus reuses it
     * so that order updates can republish it with fresh unfilled counts.
     */
    private final HashMap<String, StatusInfoBuilder> statuses = new HashMap<>();
    /**
     * Holds the exchange text exactly as the provider sent it, keyed by the uppercased alias.
     * updateOrder needs it because the alias itself cannot be split back into its original case.
     */
    private final HashMap<String, String> exchanges = new HashMap<>();
    /**
     * Holds the symbol text exactly as the provider sent it, keyed by alias. Like the exchange
     * map, it is filled only by onLineUpdate and read by updateOrder.
     */
    private final HashMap<String, String> symbols = new HashMap<>();
    /**
     * Has an entry for an alias only between image start and image end. It holds the ids of the
     * non-implicit orders seen during that image, and its presence is what marks the image window.
     */
    private final HashMap<String, HashSet<String>> imageOrderIds = new HashMap<>();
    /**
     * Holds the ids sent as new orders during the current image, so that a change or delete can be
     * checked against them. It is created and removed together with the image-id map.
     */
    private final HashMap<String, HashSet<String>> orderIds = new HashMap<>();
    /**
     * Holds the ids currently shown to MBO listeners as live orders per alias. The next image
     * start uses it to cancel all of them.
     */
    private final HashMap<String, HashSet<String>> mboOrderIds = new HashMap<>();
    /**
     * Stays null until the login thread has constructed the provider, and is reset to null by
     * close.
     */
    private RithmicProvider provider = null;

    /**
     * Declared volatile because it is written on the thread that calls login and read on callback
     * threads. It starts with zero permits and gets one release after the provider field is set.
     */
    private volatile Semaphore loginSemaphore;

    /**
     * Taken from the last account-level PnL update. onStatus copies it into every status it
     * builds.
     */
    private String accountId = null;
    /**
     * When true, the depth callbacks also send a TimestampMessage. The public constructor passes
     * false.
     */
    private final boolean debugTimestamps;

    public RithmicApiAdapter() {
        this(false);
    }

    private RithmicApiAdapter(boolean enableTimestampDebugMessages) {
        this.debugTimestamps = enableTimestampDebugMessages;
    }

    /**
     * Puts the symbol first and uppercases the whole key: symbol "abc" and exchange "xyz" give
     * "ABC.XYZ". String concatenation turns a null part into the text "NULL".
     */
    private static String makeKey(String exchange, String symbol) {
        return (symbol + "." + exchange).toUpperCase();
    }

    @Override
    public void subscribe(SubscribeInfo subscribeInfo) {
        String symbol = subscribeInfo.symbol;
        String exchange = subscribeInfo.exchange;
        String type = subscribeInfo.type;
        String alias = makeKey(exchange, symbol);

        // An entry whose flag was cleared by unsubscribe does not count as subscribed, so
        // subscribing again goes back to the provider.
        SubscribedInstrument instr = subscriptions.get(alias);
        if (instr != null && instr.subscribed) {
            for (Layer1ApiInstrumentListener listener : instrumentListeners) {
                listener.onInstrumentAlreadySubscribed(symbol, exchange, type);
            }
            return;
        }

        if (symbol.isEmpty() || exchange.isEmpty()) {
            for (Layer1ApiInstrumentListener listener : instrumentListeners) {
                listener.onInstrumentNotFound(symbol, exchange, type);
            }
            return;
        }

        if (symbol != null && exchange != null) {
            provider.subscribe(symbol, exchange);
        } else {
            throw new NullPointerException("Rithmic subscribe " + symbol + " " + exchange);
        }
    }

    @Override
    public void sendOrder(OrderSendParameters orderSendParameters) {
        String alias = extractAlias(orderSendParameters);

        SubscribedInstrument instr = subscriptions.get(alias);
        if (instr == null) {
            throw new VeloxRuntimeException("You have subscribe to instrument data before you can send orders.");
        }

        InstrumentInfo instrumentInfo = instr.info;

        if (orderSendParameters.getClass() == SimpleOrderSendParameters.class) {
            SimpleOrderSendParameters parameters = (SimpleOrderSendParameters) orderSendParameters;

            double stopPrice = parameters.stopPrice;
            double limitPrice = parameters.limitPrice;
            // The duration is converted before anything is sent. An unsupported duration throws
            // here and no order goes out.
            String duration = toRithmicDuration(parameters.duration);
            // The trailing flag is true whenever stopLossTrailingStep is above zero; the step
            // value itself is not passed on.
            provider.sendOrder(
                    instrumentInfo.symbol,
                    instrumentInfo.exchange,
                    parameters.clientId,
                    parameters.isBuy,
                    limitPrice,
                    stopPrice,
                    parameters.stopLossTrailingStep > 0,
                    parameters.size,
                    duration,
                    parameters.takeProfitOffset,
                    parameters.stopLossOffset
            );
        } else if (
                orderSendParameters.getClass() == OsoOrderSendParameters.class ||
                        orderSendParameters.getClass() == OcoOrderSendParameters.class
        ) {
            List<SimpleOrderSendParameters> orders;
            if (orderSendParameters.getClass() == OsoOrderSendParameters.class) {
                orders = ((OsoOrderSendParameters) orderSendParameters).orders;
            } else {
                orders = ((OcoOrderSendParameters) orderSendParameters).orders;
            }
            // Every array is parallel by leg index, so a two-leg OCO produces arrays of length
            // two. Symbol and exchange repeat the instrument's values for every leg, and one array
            // holds zero for every leg. The booleans are boxed and then unboxed through
            // ArrayConversions because Java streams have no primitive boolean form.
            provider.sendChain(
                    orderSendParameters.getClass() == OsoOrderSendParameters.class ? "oso" : "oco",
                    orders.stream().map(ord -> instrumentInfo.symbol).toArray(String[]::new),
                    orders.stream().map(ord -> instrumentInfo.exchange).toArray(String[]::new),
                    orders.stream().map(ord -> ord.clientId).toArray(String[]::new),
                    ArrayConversions.toPrimitiveBooleanArray(
                            orders.stream().map(ord -> ord.isBuy)
                                    .toArray(Boolean[]::new)
                    ),
                    orders.stream().mapToDouble(ord -> ord.limitPrice).toArray(),
                    orders.stream().mapToDouble(ord -> ord.stopPrice).toArray(),
                    orders.stream().mapToInt(ord -> 0).toArray(),
                    orders.stream().mapToInt(ord -> ord.size).toArray(),
                    orders.stream().map(ord -> toRithmicDuration(ord.duration)).toArray(String[]::new),
                    orders.stream().mapToInt(ord -> ord.takeProfitOffset).toArray(),
                    orders.stream().mapToInt(ord -> ord.stopLossOffset).toArray()
            );
        }
    }

    /**
     * IOC maps to "OC", and every other duration uses its enum name. Only DAY, FOK, GTC and OC
     * pass the check, so GTC gives "GTC" and anything else throws. A null duration throws from
     * name().
     */
    private static String toRithmicDuration(OrderDuration duration) {
        String result = duration == OrderDuration.IOC ? "OC" : duration.name();

        if ("DAY".equals(result) || "FOK".equals(result) || "GTC".equals(result) || "OC".equals(result)) {
            return result;
        }
        throw new RuntimeException(result + " not supported");
    }

    @Override
    public void updateOrder(OrderUpdateParameters parameters) {
        String orderKey = parameters.orderId;

        OrderInfoBuilder orderInfoBuilder = orderBuilders.get(parameters.orderId);
        String alias = orderInfoBuilder.getInstrumentAlias();
        String symbol = symbols.get(alias);
        String exchange = exchanges.get(alias);

        // Four exact parameter classes are handled here. Any other update class falls through and
        // sends nothing to the provider.
        if (parameters.getClass() == OrderCancelParameters.class) {
            provider.cancelOrder(symbol, exchange, orderKey,
                    ((OrderCancelParameters) parameters).batchId,
                    ((OrderCancelParameters) parameters).batchEnd);
        } else if (parameters.getClass() == OrderMoveParameters.class) {
            OrderMoveParameters p = (OrderMoveParameters) parameters;
            provider.moveOrder(symbol, exchange, orderKey, p.limitPrice, p.stopPrice);
        } else if (parameters.getClass() == OrderMoveToMarketParameters.class) {
            OrderMoveToMarketParameters p = (OrderMoveToMarketParameters) parameters;
            provider.modifyOrderToMarketPrice(symbol, exchange, orderKey, p.offset);
        } else if (parameters.getClass() == OrderResizeParameters.class) {
            OrderResizeParameters p = (OrderResizeParameters) parameters;
            provider.modifyOrderSize(symbol, exchange, orderKey, p.size);
        }
    }

    @Override
    public void login(LoginData loginData) {
        close();

        RithmicLoginData rithmicLoginData = (RithmicLoginData) loginData;
        loginSemaphore = new Semaphore(0);
        Threads.newThread(() -> {
            provider = new RithmicProvider(
                    this,
                    rithmicLoginData.user,
                    rithmicLoginData.password,
                    rithmicLoginData.server,
                    rithmicLoginData.gateway);
            loginSemaphore.release();
        }).start();
    }

    @Override
    public void close() {
        if (provider != null) {
            provider.shutDown();
            provider = null;
        }
    }

    @Override
    public void onLoginFailed() {
        Threads.newThread(() -> {
            try {
                // If the wait is interrupted, the interruption is only logged and the listeners
                // are still notified.
                loginSemaphore.acquire();
            } catch (InterruptedException e) {
                Log.error("Nothing supposed to interrupt runnable in onLoginFailed", e);
            }

            for (Layer1ApiAdminListener listener : adminListeners) {
                listener.onLoginFailed(LoginFailedReason.WRONG_CREDENTIALS, null);
            }
        }).start();
    }

    @Override
    public void onConnectionLost() {
        Log.warn("Rithmic connection lost");
        for (Layer1ApiAdminListener listener : adminListeners) {
            listener.onConnectionLost(DisconnectionReason.NO_INTERNET, null);
        }
    }

    @Override
    public void onConnectionRestored() {
        Log.warn("Rithmic connection restored");
        for (Layer1ApiAdminListener listener : adminListeners) {
            listener.onConnectionRestored();
        }
    }

    @Override
    public void onEngineCreationFailed(int code, String message) {
        Log.error("EngineCreationFailed, code=" + code + ", message=" + message);
        for (Layer1ApiAdminListener listener : adminListeners) {
            listener.onLoginFailed(LoginFailedReason.NO_INTERNET_CONNECTION, null);
        }
    }

    @Override
    public void onLoginSuccess() {
        Threads.newThread(() -> {
            try {
                loginSemaphore.acquire();
            } catch (InterruptedException e) {
                Log.error("Nothing supposed to interrupt runnable in onLoginFailed", e);
            }

            for (SubscribedInstrument instr : subscriptions.values()) {
                if (instr.subscribed) {
                    if (instr.info.symbol != null && instr.info.exchange != null) {
                        provider.subscribe(instr.info.symbol, instr.info.exchange);
                    } else {
                        // Throwing here ends the background thread, so the remaining
                        // resubscriptions and the success notification are skipped.
                        throw new NullPointerException("Rithmic subscribe " + instr.info.symbol + " " + instr.info.exchange);
                    }
                }
            }

            for (Layer1ApiAdminListener listener : adminListeners) {
                listener.onLoginSuccessful();
            }
        }).start();
    }

    @Override
    public void onForcedLogout() {
        for (Layer1ApiAdminListener listener : adminListeners) {
            listener.onConnectionLost(DisconnectionReason.SIMULTANEOUS_LOGIN, null);
        }
    }

    @Override
    public void onAdminAlert(String text) {
        for (Layer1ApiAdminListener listener : adminListeners) {
            listener.onSystemTextMessage(text, SystemTextMessageType.UNCLASSIFIED);
        }
    }

    @Override
    public void onNotify(String text) {
        for (Layer1ApiAdminListener listener : adminListeners) {
            listener.onSystemTextMessage(text, SystemTextMessageType.UNCLASSIFIED);
        }
    }

    @Override
    public int selectAccount(String[] accounts) {
        AccountInfo[] accountInfos = Arrays.stream(accounts).map(AccountInfo::new).toArray(AccountInfo[]::new);

        int result = 0;
        if (adminListeners.size() > 0) {
            SelectAccountMessage selectAccountMessage = new SelectAccountMessage(accountInfos);

            for (Layer1ApiAdminListener listener : adminListeners) {
                listener.onUserMessage(selectAccountMessage);
            }
            try {
                result = selectAccountMessage.get();
            } catch (InterruptedException e) {
                Log.error("Account selection failed - using the first one", e);
            }
        }

        return result;
    }

    @Override
    public void onAccountSelected(String account, String customerCode, String type) {
    }

    @Override
    public void onPnlUpdate(long cqgTimestamp, String symbol, String exchange, int position,
                            double averageOpenPrice, double openPnl, double closedPnl,
                            String internalAcctId, String internalAcctCurrency, double accountBalance,
                            double lastBalance) {
        if (symbol == null && exchange == null) {
            accountId = internalAcctId;
            super.onBalance(
                    accountBalance - openPnl,
                    closedPnl,
                    openPnl,
                    lastBalance,
                    accountBalance,
                    internalAcctId,
                    -1
            );
        } else {
            assert symbol != null && exchange != null;
        }
    }

    @Override
    public void onLineUpdate(boolean isBuy, String symbol, String exchange, String accountId, double price,
                             String orderTypeRaw, double limitPrice, double stopPrice, String orderKey, long cycleDate,
                             String userSourceDescription, int remainingQuantity, int confirmedQuantity, String status,
                             String completionReason, String orderDescription, String text, String tran, String duration) {
        String alias = makeKey(exchange, symbol);
        exchanges.put(alias, exchange);
        symbols.put(alias, symbol);

        OrderType orderType;
        // "M", "L", "STP" and "SLMT" map to market, limit, stop and stop-limit. MIT, LIT, E and
        // any other code give a null type, and the update is still processed with that null type.
        switch (orderTypeRaw) {
            case "M":
                orderType = OrderType.MKT;
                break;
            case "L":
                orderType = OrderType.LMT;
                break;
            case "STP":
                orderType = OrderType.STP;
                break;
            case "SLMT":
                orderType = OrderType.STP_LMT;
                break;
            case "MIT":
            case "LIT":
            case "E":
            default:
                orderType = null;
        }

        OrderStatus orderStatus;
        // The status is compared in lower case, so "Open" and "OPEN" both match "open". Pending
        // submit, cancel and modify states are told apart, and "trigger pending" and "partial"
        // both count as working.
        switch (status.toLowerCase()) {
            case "open pending":
            case "order sent to exch":
            case "order received by exch gateway":
            case "order received from client":
                orderStatus = OrderStatus.PENDING_SUBMIT;
                break;
            case "cancel pending":
            case "cancel sent to exch":
            case "cancel received by exch gateway":
            case "cancel received from client":
                orderStatus = OrderStatus.PENDING_CANCEL;
                break;
            case "modify pending":
            case "modify sent to exch":
            case "modify received by exch gateway":
                orderStatus = OrderStatus.PENDING_MODIFY;
                break;
            case "open":
            case "modified":
            case "modified, trigger pending":
            case "trigger pending":
            case "partial":
                orderStatus = OrderStatus.WORKING;
                break;
            case "complete":
                // For a completed order, the completion reason decides the final state: "F" gives
                // FILLED, "C" or "PFBC" give CANCELLED, and "R" or "FA" give REJECTED. The match
                // is case-sensitive, and a null reason throws in the string switch.
                switch (completionReason) {
                    case "C":
                    case "PFBC":
                        orderStatus = OrderStatus.CANCELLED;
                        break;
                    case "R":
                    case "FA":
                        orderStatus = OrderStatus.REJECTED;
                        break;
                    case "F":
                        orderStatus = OrderStatus.FILLED;
                        break;
                    default:
                        orderStatus = null;
                        break;
                }
                break;
            default:
                orderStatus = null;
        }

        OrderDuration orderDuration;
        // This reverses toRithmicDuration: "OC" becomes IOC. An empty duration gives null, which
        // leaves the builder's earlier duration in place. Other values go through valueOfLoose.
        switch (duration) {
            case "OC":
                orderDuration = OrderDuration.IOC;
                break;
            case "":
                orderDuration = null;
                break;
            default:
                orderDuration = OrderDuration.valueOfLoose(duration);
        }

        // An unparsed status drops the whole update, including the symbol and exchange already
        // recorded. The warning is logged only when the status text is not empty.
        if (orderStatus == null) {
            if (!StringUtils.isEmpty(status)) {
                Log.warn("Failed to parse order status: " + status + ", completion reason: " + completionReason);
            }
            return;
        }

        // A builder is created on the first update for an order key and reused after that. Its
        // alias, side, type and account therefore come from that first update.
        OrderInfoBuilder builder = orderBuilders.get(orderKey);
        if (builder == null) {
            builder = new OrderInfoBuilder(
                    alias,
                    orderKey,
                    isBuy,
                    orderType,
                    accountId,
                    false
            );
            orderBuilders.put(orderKey, builder);
        }

        // Each update overwrites prices, modification time, filled and unfilled quantities and the
        // average fill price with the provider's latest values.
        builder.setLimitPrice(limitPrice);
        builder.setStopPrice(stopPrice);
        builder.setModificationUtcTime(cycleDate);
        builder.setUnfilled(remainingQuantity);
        builder.setFilled(confirmedQuantity);
        builder.setAverageFillPrice(price);
        builder.setStatus(orderStatus);
        if (orderDuration != null) {
            builder.setDuration(orderDuration);
        }

        // Once set, the stop-triggered flag is never recomputed. A stop or stop-limit order
        // reported as "trigger pending" maps to WORKING but is not triggered. A later "open"
        // update for it sets the flag.
        if (!builder.isStopTriggered()) {
            boolean stopTriggered = (orderType == OrderType.STP || orderType == OrderType.STP_LMT) &&
                    orderStatus == OrderStatus.WORKING && !status.contains("trigger pending");
            builder.setStopTriggered(stopTriggered);
        }

        // refreshStatus runs after the update is handled, so the unfilled counts it reads from the
        // trackers are taken after this order change.
        super.handleOrderUpdate(builder.build());

        refreshStatus(alias);
    }

    @Override
    public void onFillReport(boolean isBuy, int fillQty, String symbol, String exchange, double avgfillPx,
                             double fillPx, double fillPips, String tradeAccount, String orderKey, long cycleDate,
                             String userSourceDescription, int remainingQuantity, int confirmedQuantity,
                             String status, String transactionCode, String orderDescriptionText,
                             String orderDurationText, String tran) {
        // start-of-day fills are not forwarded
        if ("sod".equalsIgnoreCase(tran)) {
            return;
        }

        super.handleExecution(
                new ExecutionInfo(
                        orderKey,
                        fillQty,
                        fillPx,
                        tran,
                        cycleDate
                )
        );
    }

    @Override
    public void addInstrument(String symbol, String exchange, double pips, double tickSize, String desc) {
        String instrumentAlias = makeKey(exchange, symbol);
        String fullName = instrumentAlias + " - " + desc;

        InstrumentInfo info = new InstrumentInfo(symbol, exchange, null, pips, tickSize, fullName, false);

        SubscribedInstrument instrument = new SubscribedInstrument(instrumentAlias, info);
        subscriptions.put(instrumentAlias, instrument);
        instrument.subscribed = true;
        for (Layer1ApiInstrumentListener listener : instrumentListeners) {
            listener.onInstrumentAdded(instrumentAlias, info);
        }

        // A new empty set replaces any earlier one for the alias, so ids from a previous
        // subscription are not cancelled at the next image start.
        HashSet<String> idSet = new HashSet<>();
        mboOrderIds.put(instrumentAlias, idSet);
    }

    @Override
    public void instrumentNotFound(String symbol, String exchange) {
        for (Layer1ApiInstrumentListener listener : instrumentListeners) {
            listener.onInstrumentNotFound(symbol, exchange, null);
        }
    }

    @Override
    public void onDepthData(String symbol, String exchange, boolean isBid, double price,
                            long size, boolean isImplicit, long rpCycleDate) {
        String instrumentAlias = makeKey(exchange, symbol);

        SubscribedInstrument instr = subscriptions.get(instrumentAlias);
        if (instr == null) {
            return;
        }

        int limitPrice = (int) Math.round(price / instr.info.pips);
        instr.depthHandler.onDepth(isBid, limitPrice, (int) size);

        if (debugTimestamps) {
            for (Layer1ApiAdminListener listener : adminListeners) {
                listener.onUserMessage(new TimestampMessage(rpCycleDate * 1000L));
            }
        }
    }

    @Override
    public void onDepthDataByOrder(String symbol, String exchange, boolean isImplicit, String priceVolumeType,
                                   boolean isBid, double acutalPrice, double price, int size, String orderId, long rpCycleDate) {
        String instrumentAlias = makeKey(exchange, symbol);
        SubscribedInstrument instr = subscriptions.get(instrumentAlias);
        if (instr == null) {
            return;
        }
        double pips = instr.info.pips;

        if ("".equals(priceVolumeType)) {
            priceVolumeType = "N";
        }

        HashSet<String> imageIds = imageOrderIds.get(instrumentAlias);
        HashSet<String> realIds = orderIds.get(instrumentAlias);
        HashSet<String> mboIds = mboOrderIds.get(instrumentAlias);

        if (imageIds != null) {
            if (isImplicit) {
                if (imageIds.contains(orderId)) {
                    return;
                }
            } else {
                // Processing an image (live order)
                imageIds.add(orderId);

                // The size is at least 1 here, so the error is logged at 500, 1000, 1500 and so
                // on, and processing continues.
                if (imageIds.size() >= 500 && imageIds.size() % 500 == 0) {
                    Log.error("Maximum number of live orders received during image construction exceeded, current: " + imageIds.size());
                }

                // Handle changes/cancels in the initial order image
                if ("C".equals(priceVolumeType) && !realIds.contains(orderId)) {
                    Log.debug("RithmicProvider#onDepthDataByOrder(): Change of non-existing Order ID (image): " + orderId);
                    priceVolumeType = "N";
                } else if ("D".equals(priceVolumeType) && !realIds.contains(orderId)) {
                    Log.debug("RithmicProvider#onDepthDataByOrder(): Deletion of non-existing Order ID (image): " + orderId);
                    return;
                }
            }
        }

        switch (priceVolumeType) {
            case "N":
                if (realIds != null) {
                    realIds.add(orderId);
                }
                if (mboIds != null) {
                    mboIds.add(orderId);
                }

                // A new live order
                int newLimitPrice = (int) Math.round(price / pips);

                for (Layer1ApiMboDataListener listener : mboDataListeners) {
                    listener.onMboSend(instrumentAlias, orderId, isBid, newLimitPrice, size);
                }
                break;
            case "C":
                // A change touches neither id set, because the id stays live.
                int changedLimitPrice = (int) Math.round(price / pips);

                for (Layer1ApiMboDataListener listener : mboDataListeners) {
                    listener.onMboReplace(instrumentAlias, orderId, changedLimitPrice, size);
                }
                break;
            case "D":
                // A deletion leaves realIds alone. The id only stops being live for the next image
                // start.
                if (mboIds != null) {
                    mboIds.remove(orderId);
                }

                for (Layer1ApiMboDataListener listener : mboDataListeners) {
                    listener.onMboCancel(instrumentAlias, orderId);
                }
                break;
            default:
                Log.error("Unknown updateType " + priceVolumeType);
                break;
        }

        if (debugTimestamps) {
            for (Layer1ApiAdminListener listener : adminListeners) {
                listener.onUserMessage(new TimestampMessage(rpCycleDate * 1000L));
            }
        }
    }

    @Override
    public void onDepthDataByOrderImageStart(String symbol, String exchange) {
        String instrumentAlias = makeKey(exchange, symbol);

        for (Layer1ApiAdminListener listener : adminListeners) {
            listener.onUserMessage(new MboFreezingLayer.FreezeRequest(instrumentAlias, true));
        }

        HashSet<String> idSet = mboOrderIds.computeIfAbsent(instrumentAlias, k -> new HashSet<>());
        for (Layer1ApiMboDataListener listener : mboDataListeners) {
            for (String orderId : idSet) {
                listener.onMboCancel(instrumentAlias, orderId);
            }
        }
        idSet.clear();

        imageOrderIds.put(instrumentAlias, new HashSet<>());
        orderIds.put(instrumentAlias, new HashSet<>());
    }

    @Override
    public void onDepthDataByOrderImageEnd(String symbol, String exchange) {
        String instrumentAlias = makeKey(exchange, symbol);
        imageOrderIds.remove(instrumentAlias);
        orderIds.remove(instrumentAlias);

        for (Layer1ApiAdminListener listener : adminListeners) {
            listener.onUserMessage(new MboFreezingLayer.FreezeRequest(instrumentAlias, false));
        }
    }

    @Override
    public void onMarketMode(String symbol, String exchange, String state) {
        String instrumentAlias = makeKey(exchange, symbol);
        SubscribedInstrument instr = subscriptions.get(instrumentAlias);
        if (instr == null) {
            return;
        }

        MarketMode marketMode = MarketMode.valueOfLoose(state);
        if (marketMode == null) {
            Log.debug("Received marked mode " + state + " for " + instrumentAlias + " - not parsed, considering Open");
            marketMode = MarketMode.OPEN;
        }

        for (Layer1ApiDataListener listener : dataListeners) {
            listener.onMarketMode(instrumentAlias, marketMode);
        }
    }

    @Override
    public void onTrade(String symbol, String exchange, double price, int size, String tradeType, long rpCycleDate,
                        String tradeId, String pcCycleDate) {
        String instrumentAlias = makeKey(exchange, symbol);

        SubscribedInstrument instr = subscriptions.get(instrumentAlias);
        if (instr == null) {
            return;
        }

        double priceInTicks = price / instr.info.pips;

        boolean isBidAggressor;
        if ("B".equals(tradeType)) {
            isBidAggressor = true;
        } else if ("S".equals(tradeType)) {
            isBidAggressor = false;
        } else {
            isBidAggressor = instr.depthHandler.isBidAggressor(priceInTicks);
        }

        boolean unknownAggressor = instr.tradeHandler.registerTrade(priceInTicks, tradeId, isBidAggressor, false);

        TradeInfo tradeInfo = new TradeInfo(
                false,
                isBidAggressor,
                unknownAggressor,
                false,
                tradeId,
                pcCycleDate
        );

        for (Layer1ApiDataListener listener : dataListeners) {
            listener.onTrade(instrumentAlias, priceInTicks, size, tradeInfo);
        }
    }

    @Override
    public void onNewOrder(String symbol, String exchange, String orderKey, boolean isBuy, double price, int size) {
        // do nothing
    }

    @Override
    public void onOrderRejected(String symbol, String exchange, boolean isBuy, double price, int size, String error) {
        for (Layer1ApiAdminListener listener : adminListeners) {
            listener.onSystemTextMessage(error, SystemTextMessageType.ORDER_FAILURE);
        }
    }

    @Override
    public void onOrderFailure(String symbol, String exchange, boolean isCancel, double price, String errorMessage) {
        for (Layer1ApiAdminListener listener : adminListeners) {
            listener.onSystemTextMessage(errorMessage, SystemTextMessageType.ORDER_FAILURE);
        }
    }

    @Override
    public void onOrderUpdated(String symbol, String exchange, String orderKey, double price, int size,
                               int fillSize) {
        // do nothing
    }

    @Override
    public void onOrderCancelled(String symbol, String exchange, String orderId) {
        // do nothing
    }

    @Override
    public void onExecution(String symbol, String exchange, String orderKey, String fillId, boolean isBuy,
                            double fillPrice, int fillSize) {
        // do nothing
    }

    @Override
    public void onStatus(String symbol, String exchange, String accountId, double balance, double initialBalance,
                         int realtimePosition, double realtimeOpenPrice, int realtimePl) {
        String alias = makeKey(exchange, symbol);

        StatusInfoBuilder statusInfoBuilder = new StatusInfoBuilder();
        statusInfoBuilder.instrumentAlias = alias;
        statusInfoBuilder.balance = balance;
        statusInfoBuilder.initialBalance = initialBalance;
        statusInfoBuilder.accountId = this.accountId;
        statusInfoBuilder.position = realtimePosition;
        statusInfoBuilder.openPrice = realtimeOpenPrice;
        statusInfoBuilder.pl = realtimePl;

        statuses.put(alias, statusInfoBuilder);

        refreshStatus(alias);
    }

    /**
     * Does nothing until onStatus has stored a builder for the alias. When a tracker exists, it
     * copies buy and sell unfilled counts into the stored builder, then builds the status and
     * sends it to each trading listener.
     */
    private void refreshStatus(String alias) {
        StatusInfoBuilder builder = statuses.get(alias);
        if (builder != null) {
            OrderPositionTracker orderPositionTracker = orderTrackers.get(alias);
            if (orderPositionTracker != null) {
                builder.buyUnfilled = orderPositionTracker.getBuyUnfilled();
                builder.sellUnfilled = orderPositionTracker.getSellUnfilled();
            }

            StatusInfo statusInfo = builder.build();
            for (Layer1ApiTradingListener listener : tradingListeners) {
                listener.onStatus(statusInfo);
            }
        }
    }

    @Override
    public void unsubscribe(String alias) {
        SubscribedInstrument subscribedInstrument = subscriptions.get(alias);
        if (subscribedInstrument == null) {
            return;
        }
        subscribedInstrument.subscribed = false;

        Threads.newThread(() -> {
            for (Layer1ApiInstrumentListener listener : instrumentListeners) {
                provider.unsubscribe(subscribedInstrument.info.symbol, subscribedInstrument.info.exchange);
                listener.onInstrumentRemoved(alias);
            }
        }).start();
    }

    @Override
    public String getSource() {
        return "Rithmic";
    }

    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        Layer1ApiProviderSupportedFeaturesBuilder builder = new Layer1ApiProviderSupportedFeaturesBuilder();
        builder.setTrading(true);
        builder.setOco(true);
        builder.setMbo(true);
        builder.setTrailingStopsAsBracketChildren(true);
        builder.setBrackets(true);
        builder.setMarketMode(true);
        builder.setSupportedOrderDurations(Arrays.asList(
                OrderDuration.DAY,
                OrderDuration.GTC,
                OrderDuration.FOK,
                OrderDuration.IOC
        ));
        builder.setSupportedStopOrders(Arrays.asList(
                OrderType.MKT,
                OrderType.LMT
        ));
        builder.setConvertOrderToMkt(true);
        builder.setBalanceSupported(true);
        builder.setExchangeUsedForSubscription(true);
        builder.setTypeUsedForSubscription(false);
        return builder.build();
    }

    @Override
    public void onHistoricalTrades(String symbol, String exchange, long[] timestamps, double[] prices,
                                   int[] sizes, int[] tradeFlags) {
        String alias = makeKey(exchange, symbol);
        SubscribedInstrument instr = subscriptions.get(alias);
        if (instr == null) {
            return;
        }

        HistoricalData.TradeEvent[] tradeEvents = new HistoricalData.TradeEvent[timestamps.length];
        for (int i = 0; i < tradeEvents.length; ++i) {
            int priceInTicks = (int) Math.round(prices[i] / instr.info.pips);

            tradeEvents[i] = new HistoricalData.TradeEvent(
                    TimeUnit.MILLISECONDS.toNanos(timestamps[i]),
                    priceInTicks,
                    sizes[i],
                    tradeFlags[i]
            );
        }

        for (Layer1ApiAdminListener listener : adminListeners) {
            listener.onUserMessage(
                    new HistoricalData(alias, tradeEvents)
            );
        }
    }

    @Override
    public void onYesterdayBar(String symbol, String exchange, double open, double high,
                               double low, double close) {
        String alias = makeKey(exchange, symbol);
        SubscribedInstrument instr = subscriptions.get(alias);
        if (instr == null) {
            return;
        }

        int openInTicks = (int) Math.round(open / instr.info.pips);
        int highInTicks = (int) Math.round(high / instr.info.pips);
        int lowInTicks = (int) Math.round(low / instr.info.pips);
        int closeInTicks = (int) Math.round(close / instr.info.pips);

        for (Layer1ApiAdminListener listener : adminListeners) {
            listener.onUserMessage(
                    new YesterdayBar(alias, openInTicks, highInTicks, lowInTicks, closeInTicks)
            );
        }
    }

    /**
     * Sent by the depth callbacks only when debugTimestamps is true.
     */
    public static final class TimestampMessage {
        public TimestampMessage(long timestamp) {
        }
    }
}

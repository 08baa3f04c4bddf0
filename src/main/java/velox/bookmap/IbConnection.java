/*
 * Bridges a TWS API socket connection to the Layer1 provider interface, acting both as the request
 * side (subscribe, order, login calls) and as the EWrapper callback sink. Each subscription gets
 * one request id that is shared by the contract details, market data, depth and historical
 * requests, so every callback finds its contract through contractsById. Contract details create
 * the InstrumentState that tick, depth and historical callbacks need, and ticks arriving before it
 * are dropped. Orders are keyed by perm id: openOrder registers a builder and the
 * order-id-to-perm-id mapping that orderStatus relies on. Position and P&L data collect per symbol
 * in PositionState and are pushed to listeners via onStatus.
 */
package velox.bookmap;

import com.ib.client.Contract;
import com.ib.client.ContractDetails;
import com.ib.client.EClientSocket;
import com.ib.client.EWrapper;
import com.ib.client.Execution;
import com.ib.client.Order;
import com.ib.client.OrderState;
import com.ib.client.TickType;
import com.ib.client.UnderComp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.common.Log;
import velox.api.layer1.common.NanoClock;
import velox.api.layer1.data.AccountInfo;
import velox.api.layer1.data.DisconnectionReason;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeaturesBuilder;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.LoginFailedReason;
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
import velox.api.layer1.data.SimpleOrderSendParameters;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.data.SystemTextMessageType;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.messages.SelectAccountMessage;

public final class IbConnection extends BaseTradingProvider implements EWrapper {

    /**
     * Per-symbol position and P&L snapshots, created lazily by whichever callback first mentions a
     * symbol (portfolio, execution, contract details or open order).
     */
    private final HashMap<String, PositionState> positionStates = new HashMap<>();

    /**
     * Accumulates portfolio and execution figures for one symbol and republishes them as a single
     * status event each time any of them changes.
     */
    final class PositionState {

        private IbConnection outer = IbConnection.this;

        private String symbol;

        public PositionState(String symbol) {
            this.symbol = symbol;
        }

        public int position;

        public double unrealizedPnl;

        public double realizedPnl;

        public double averageCost;

        /**
         * Stays NaN until contractDetails stores the size multiplier derived there, and
         * notifyStatus divides the average cost by it.
         */
        double priceMagnifier = Double.NaN;

        /**
         * Running sum of execution shares reported by execDetails for this symbol since the
         * connection started.
         */
        public int executedQuantity;

        /**
         * Working order counts come from the base class order tracker for the symbol, and zero is
         * used for both sides when no tracker exists. Example: averageCost 5000 with
         * priceMagnifier 50 reports an average price of 100.
         */
        final void notifyStatus() {
            OrderPositionTracker tracker = outer.orderTrackers.get(symbol);
            if (symbol == null) {
                return;
            }
            outer.onStatus(symbol, unrealizedPnl, realizedPnl, "", position, averageCost / priceMagnifier,
                    executedQuantity, (tracker == null ? 0 : tracker.getBuyUnfilled()),
                    (tracker == null ? 0 : tracker.getSellUnfilled()));
        }

    }

    //------------------------------------------------------------------------
    // MARKET DATA
    //------------------------------------------------------------------------
    static final class Level2 {
        double price = Double.NaN;
        int quantity = -1;
    }

    /**
     * Per-symbol market data state, created only in contractDetails. The full depth book comes
     * from updateMktDepth, while bid and ask hold the top of book from the tick stream.
     */
    final class InstrumentState extends SubscribedInstrument {

        final DepthTracker book;
        final Level2 bid = new Level2();
        final Level2 ask = new Level2();

        public InstrumentState(String symbol, InstrumentInfo info) {
            super(symbol, info);
            // The tracker's level callback forwards each change, already in ticks, straight to the
            // depth handler of this instrument.
            book = new DepthTracker(
                    (bid, priceInTicks, size) -> depthHandler.onUpdate(bid, priceInTicks, size));
        }

        /**
         * Publishes the bid level only after both its price and size have been received,
         * converting price to ticks. Example: price 101.25 with pips 0.25 gives level 405.
         */
        public final void sendBid() {
            if (Double.isNaN(this.bid.price) || this.bid.quantity < 0) {
                return;
            }
            depthHandler.setLevel(true, (int) Math.round(this.bid.price / this.info.pips),
                    this.bid.quantity);
        }

        public final void sendAsk() {
            if (Double.isNaN(this.ask.price) || this.ask.quantity < 0) {
                return;
            }
            depthHandler.setLevel(false, (int) Math.round(this.ask.price / this.info.pips),
                    this.ask.quantity);
        }

    }

    /**
     * Rejects duplicates and IDEALPRO up front. Otherwise it allocates a request id and issues
     * contract details, market data, depth and historical requests under that same id, so later
     * callbacks can map the id back to this contract.
     */
    @Override
    public final void subscribe(SubscribeInfo si) {
        String symbol = si.symbol;
        String exchange = si.exchange;
        String type = si.type;
        // A symbol counts as subscribed as soon as its request id is stored, even before contract
        // details arrive, so a second call during that window also gets the already-subscribed
        // reply.
        if (requestIdsBySymbol.containsKey(symbol)) {
            for (Layer1ApiInstrumentListener listener : instrumentListeners) {
                listener.onInstrumentAlreadySubscribed(symbol, exchange, type);
            }
            return;
        }
        if ("IDEALPRO".equals(exchange)) {
            for (Layer1ApiAdminListener listener : adminListeners) {
                listener.onSystemTextMessage(
                        "FX contracts (IDEALPRO) are not supported yet by OrderScope. Please submit a request to support@orderscope.example",
                        SystemTextMessageType.UNCLASSIFIED);
            }
            for (Layer1ApiInstrumentListener listener : instrumentListeners) {
                listener.onInstrumentNotFound(symbol, exchange, type);
            }
            return;
        }
        // Pre-increment means the first subscription uses id 1 when the counter starts at zero.
        int requestId = ++nextRequestId;
        Contract contract = new Contract();
        contract.m_localSymbol = symbol;
        contract.m_secType = type;
        contract.m_exchange = exchange;
        if ("STK".equals(type)) {
            contract.m_currency = "USD";
        }
        // Both maps must be filled before any request goes out, because callbacks look up the
        // contract by this id and ignore ids they do not know.
        requestIdsBySymbol.put(symbol, requestId);
        contractsById.put(requestId, contract);

        clientSocket.reqContractDetails(requestId, contract);
        requestMarketData(requestId, contract);

        // short pause before requesting market depth
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            // An interrupt during the pause aborts the subscription with an unchecked exception.
            // The id mappings and market data request above remain in place.
            throw new RuntimeException("Subscribe pause error", e);
        }
        // Requests 20 depth rows per side under the same id, so updateMktDepth resolves it through
        // contractsById.
        clientSocket.reqMktDepth(requestId, contract, 20);

        // Daily trade bars over the last seven days feed historicalData, which keeps the newest
        // bar and publishes it when the end marker arrives.
        clientSocket.reqHistoricalData(requestId, contract, "", "7 D", "1 day", "TRADES", 1, 1);
    }

    /**
     * For stocks the shared Contract's exchange is switched to SMART only for the duration of this
     * request and then put back. The stored contract therefore keeps its real exchange for depth
     * requests, orders and error messages. Also reused on reconnection from error().
     */
    private void requestMarketData(int requestId, Contract contract) {
        String genericTicks = "233"; //RTVolume
        String originalExchange = contract.m_exchange;
        if (contract.m_secType.equals("STK")) {
            genericTicks += ",236"; //stocks only
            contract.m_exchange = "SMART";
        }
        clientSocket.reqMktData(requestId, contract, genericTicks, false);
        if (contract.m_secType.equals("STK")) {
            contract.m_exchange = originalExchange;
        }
    }

    /**
     * Cancels depth and market data and forgets the symbol in all three maps. Unknown symbols are
     * ignored without notifying listeners. Position state and historical bars for the id are kept.
     */
    @Override
    public final void unsubscribe(String symbol) {
        Integer requestId = requestIdsBySymbol.get(symbol);
        if (requestId != null) {
            clientSocket.cancelMktDepth(requestId);
            clientSocket.cancelMktData(requestId);
            contractsById.remove(requestId);
            requestIdsBySymbol.remove(symbol);
            subscriptions.remove(symbol);
            for (Layer1ApiInstrumentListener listener : instrumentListeners) {
                listener.onInstrumentRemoved(symbol);
            }
        }
    }

    /**
     * Only SimpleOrderSendParameters are turned into TWS orders. Other parameter subclasses are
     * accepted without any effect. Unsubscribed aliases are sent as SMART-routed US stocks keyed
     * by m_symbol rather than m_localSymbol.
     */
    @Override
    public final void sendOrder(OrderSendParameters orderSendParameters) {
        String alias = extractAlias(orderSendParameters);
        SubscribedInstrument instrument = subscriptions.get(alias);
        Contract contract;
        if (instrument == null) {
            // not subscribed: build a default US stock contract
            contract = new Contract();
            contract.m_symbol = alias;
            contract.m_primaryExch = "NYSE";
            contract.m_exchange = "SMART";
            contract.m_currency = "USD";
            contract.m_secType = "STK";
        } else {
            int requestId = requestIdsBySymbol.get(alias);
            contract = contractsById.get(requestId);
        }
        if (orderSendParameters.getClass() == SimpleOrderSendParameters.class) {
            SimpleOrderSendParameters simpleOrderSendParameters = (SimpleOrderSendParameters) orderSendParameters;

            double stopPrice = simpleOrderSendParameters.stopPrice;
            double limitPrice = simpleOrderSendParameters.limitPrice;
            Order order = new Order();
            order.m_action = simpleOrderSendParameters.isBuy ? "BUY" : "SELL";
            order.m_totalQuantity = simpleOrderSendParameters.size;
            // Order type follows which prices are NaN. Example: stop NaN and limit 101.5 gives
            // LMT; stop 99 and limit NaN gives STP; both set gives STP LMT; both NaN gives MKT.
            order.m_orderType = Double.isNaN(stopPrice) ? (Double.isNaN(limitPrice) ? "MKT" : "LMT")
                    : (Double.isNaN(limitPrice) ? "STP" : "STP LMT");
            order.m_lmtPrice = limitPrice;
            order.m_auxPrice = stopPrice;
            // Ids continue from the value set by nextValidId, so orders placed before that
            // callback start counting from zero.
            order.m_orderId = nextOrderId++;
            // The duration's enum name is used as the time-in-force string, so it must match TWS
            // names such as DAY, GTC, FOK or IOC.
            order.m_tif = simpleOrderSendParameters.duration.toString();
            order.m_outsideRth = true;
            clientSocket.placeOrder(order.m_orderId, contract, order);
            String clientId = simpleOrderSendParameters.clientId;
            // Remembered by TWS order id so openOrder can attach the caller's client id when it
            // first builds the order info.
            this.clientIdsByOrderId.put(order.m_orderId, clientId);
        }

    }

    /**
     * Looks up the order by the perm-id key used in openOrder and copies the last known TWS order.
     * Placing it again under the same order id modifies the live order, while cancel needs only
     * the id.
     */
    @Override
    public final void updateOrder(OrderUpdateParameters params) {
        String orderId = params.orderId;
        IbOrderInfo ibInfo = (IbOrderInfo)this.orderBuilders.get(orderId);

        Order order = new Order();
        order.m_action = ibInfo.order.m_action;
        order.m_totalQuantity = ibInfo.order.m_totalQuantity;
        order.m_orderType = ibInfo.order.m_orderType;
        order.m_lmtPrice = ibInfo.order.m_lmtPrice;
        order.m_auxPrice = ibInfo.order.m_auxPrice;
        order.m_orderId = ibInfo.order.m_orderId;
        order.m_tif = ibInfo.order.m_tif;
        order.m_outsideRth = ibInfo.order.m_outsideRth;

        Contract contract = ibInfo.contract;
        if (params.getClass() == OrderCancelParameters.class) {
            clientSocket.cancelOrder(order.m_orderId);
        } else if (params.getClass() == OrderMoveParameters.class) {
            OrderMoveParameters mp = (OrderMoveParameters) params;
            OrderType type = ibInfo.getType();
            // Only price fields that exist for the order type are replaced. The stop price stays
            // fixed once the builder reports the stop as triggered.
            if (type == OrderType.LMT || type == OrderType.STP_LMT) {
                order.m_lmtPrice = mp.limitPrice;
            }
            if ((type == OrderType.STP || type == OrderType.STP_LMT) && !ibInfo.isStopTriggered()) {
                order.m_auxPrice = mp.stopPrice;
            }
            clientSocket.placeOrder(order.m_orderId, contract, order);
        } else if (params.getClass() == OrderMoveToMarketParameters.class) {
            throw new UnsupportedOperationException("Not supported yet");
        } else if (params.getClass() == OrderResizeParameters.class) {
            OrderResizeParameters resizeParameters = (OrderResizeParameters) params;
            // The requested size is treated as the remaining quantity, so the new total adds what
            // is already filled. Example: 3 filled and a resize to 5 gives a total of 8.
            order.m_totalQuantity = ibInfo.getFilled() + resizeParameters.size;
            clientSocket.placeOrder(order.m_orderId, contract, order);
        }
    }

    /**
     * The cast means only IbLoginData is accepted. Success is reported only when the socket
     * connects synchronously, and a failed connect is reported through error code 502 instead.
     */
    @Override
    public final void login(LoginData ld) {
        IbLoginData loginData = (IbLoginData) ld;

        clientSocket.eConnect(loginData.host, loginData.port, loginData.clientId);
        if (clientSocket.isConnected()) {
            // Subscribes to portfolio and account updates, which drive updatePortfolio and the
            // position status events.
            clientSocket.reqAccountUpdates(true, account);
            for (Layer1ApiAdminListener listener : adminListeners) {
                listener.onLoginSuccessful();
            }
        }
    }

    @Override
    public final String getSource() {
        return "IB";
    }

    @Override
    public final void close() {
        clientSocket.eDisconnect();
    }

    @Override
    public final Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        Layer1ApiProviderSupportedFeaturesBuilder builder = new Layer1ApiProviderSupportedFeaturesBuilder();
        builder.setTrading(true);
        builder.setSupportedOrderDurations(
                Arrays.asList(OrderDuration.DAY, OrderDuration.GTC, OrderDuration.FOK, OrderDuration.IOC));
        // Declares MKT and LMT as the supported stop-order variants, matching the STP and STP LMT
        // order types that sendOrder builds.
        builder.setSupportedStopOrders(Arrays.asList(OrderType.MKT, OrderType.LMT));
        builder.setExchangeUsedForSubscription(true);
        builder.setTypeUsedForSubscription(true);
        return builder.build();
    }

    //------------------------------------------------------------------------
    // Attributes
    //------------------------------------------------------------------------
    private final HashMap<Integer, HistoricalBar> historicalBars = new HashMap<>();

    /**
     * Raw price bar in instrument price units. Conversion to ticks happens only when it is
     * published.
     */
    static final class HistoricalBar {
        public final String time;
        public final double open;
        public final double high;
        public final double low;
        public final double close;

        public HistoricalBar(String time, double open, double high, double low, double close) {
            this.time = time;
            this.open = open;
            this.high = high;
            this.low = low;
            this.close = close;
        }
    }

    /**
     * Symbol to request id, and request id to the stored Contract. Both are filled in subscribe
     * and cleared together in unsubscribe and on not-found errors.
     */
    private final HashMap<String, Integer> requestIdsBySymbol = new HashMap<>();
    private final HashMap<Integer, Contract> contractsById = new HashMap<>();

    //------------------------------------------------------------------------
    // Orders
    //------------------------------------------------------------------------
    static final class IbOrderInfo extends OrderInfoBuilder {

        /**
         * Replaced on every openOrder callback so later modifications start from the latest state
         * known to TWS.
         */
        public Order order;

        private final Contract contract;

        public IbOrderInfo(String instrumentAlias, Order order, Contract contract, String orderId,
                boolean isBuy, OrderType type, String clientId) {
            super(instrumentAlias, orderId, isBuy, type, clientId, false);
            this.order = order;
            this.contract = contract;
        }

    }

    /**
     * TWS order id to the perm-id string used as the order key in orderBuilders and in execution
     * reports.
     */
    private final HashMap<Integer, String> permIdsByOrderId = new HashMap<>();
    /**
     * TWS order id to the caller's client id, written in sendOrder and read once in openOrder.
     */
    private final HashMap<Integer, String> clientIdsByOrderId = new HashMap<>();

    /**
     * Both request and callback side use this socket, with this object registered as its EWrapper.
     */
    private final EClientSocket clientSocket = new EClientSocket(this);

    /**
     * Set by managedAccounts from the selected entry and used when requesting account updates at
     * login.
     */
    private String account;

    private int nextRequestId;
    private int nextOrderId;

    //------------------------------------------------------------------------
    // MESSAGES
    //------------------------------------------------------------------------
    public final void error(Exception e) {
        Log.warn("TWS error", e);
    }

    public final void error(String str) {
        Log.warn("TWS error " + str);
    }

    /**
     * Maps specific TWS error codes to listener notifications and subscription cleanup. Codes
     * without a case only get logged, and 202 is the only code that is not logged.
     */
    public final void error(int id, int errorCode, String errorMsg) {
        boolean printError = true;
        switch (errorCode) {
            case 1101: {
                for (Layer1ApiAdminListener listener : adminListeners) {
                    listener.onConnectionRestored();
                }
                // After code 1101, market data is requested again for every stored contract under
                // its original id. Depth and historical data are not re-requested.
                for (Map.Entry<Integer, Contract> entry : contractsById.entrySet()) {
                    int requestId = entry.getKey();
                    Contract contract = entry.getValue();
                    requestMarketData(requestId, contract);
                }
                break;
            }
            case 1102:
                for (Layer1ApiAdminListener listener : adminListeners) {
                    listener.onConnectionRestored();
                }
                break;
            case 1100:
                for (Layer1ApiAdminListener listener : adminListeners) {
                    listener.onConnectionLost(DisconnectionReason.NO_INTERNET,
                            "Connectivity between TWS and IB servers has been lost.");
                }
                break;
            case 507:
                for (Layer1ApiAdminListener listener : adminListeners) {
                    listener.onConnectionLost(DisconnectionReason.FATAL,
                            "Connectivity between TWS and OrderScope has been lost.");
                }
                break;
            case 502:
                for (Layer1ApiAdminListener listener : adminListeners) {
                    listener.onLoginFailed(LoginFailedReason.NO_LOCAL_CONNECTION,
                            "Cannot connect to TWS.\n" + "1) Make sure that Interactive Brokers TWS is running\n"
                                    + "2) Confirm that \"Enable ActiveX and Socket Clients\" is enabled on the TWS \"Configure->API\" menu\n"
                                    + "3) Make sure that port in IB TWS settings corresponds with the port in connection settings of InteractiveBrokers");
                }
                break;
            // Code 354 reported for a known request id removes the whole subscription and shows
            // the message with symbol, exchange and code.
            case 354: {
                Contract contract = contractsById.get(id);
                if (contract != null) {
                    unsubscribe(contract.m_localSymbol);
                    for (Layer1ApiAdminListener listener : adminListeners) {
                        listener.onSystemTextMessage(
                                String.format("%s:\n%s @ %s\nerror code: %d; id: %d", errorMsg,
                                        contract.m_localSymbol, contract.m_exchange,
                                        errorCode, id),
                                SystemTextMessageType.UNCLASSIFIED);
                    }
                }
                break;
            }
            case 200:
            // Codes 200 and 321 for a known request id report the instrument as not found and drop
            // its id mappings, so a later subscribe for the symbol starts fresh.
            case 321: {
                Contract contract = contractsById.get(id);
                if (contract != null) {
                    for (Layer1ApiInstrumentListener listener : instrumentListeners) {
                        listener.onInstrumentNotFound(contract.m_localSymbol, contract.m_exchange,
                                contract.m_secType);
                    }
                    contractsById.remove(id);
                    requestIdsBySymbol.remove(contract.m_localSymbol);
                }
                break;
            }
            case 309: {
                for (Layer1ApiAdminListener listener : adminListeners) {
                    listener.onSystemTextMessage(errorMsg
                            + "\nYou will only receive BBO for this instrument.",
                            SystemTextMessageType.UNCLASSIFIED);
                }
                break;
            }
            case 202:
                printError = false;
                break;
        }
        if (printError) {
            Log.warn("TWS error: " + id + " " + errorCode + " " + errorMsg);
        }

    }

    public final void connectionClosed() {
        for (Layer1ApiAdminListener listener : adminListeners) {
            listener.onConnectionLost(DisconnectionReason.FATAL, "Connection was closed.");
        }
    }

    /**
     * Only bid and ask prices are used. Zero-like prices are discarded before lookup so that an
     * empty level never reaches the depth handler.
     */
    public final void tickPrice(int tickerId, int field, double price, int canAutoExecute) {
        if (!isNonZero(price)) {
            return;
        }

        Contract contract = contractsById.get(tickerId);
        if (contract == null) {
            Log.debug("unknown contract: " + tickerId);
            return;
        }
        // Contract details must have created the instrument state first. Ticks for an id whose
        // details are still pending are logged and dropped.
        InstrumentState state = (InstrumentState) subscriptions.get(contract.m_localSymbol);
        if (state == null) {
            Log.debug("unknown instrument: " + tickerId);
            return;
        }
        switch (field) {
            case TickType.BID: // bid
                state.bid.price = price;
                state.sendBid();
                break;
            case TickType.ASK: // ask
                state.ask.price = price;
                state.sendAsk();
                break;
        }
    }

    /**
     * Updates only the top-of-book size. The level is published once the matching price has also
     * arrived.
     */
    public final void tickSize(int tickerId, int field, int size) {
        Contract contract = contractsById.get(tickerId);
        if (contract == null) {
            Log.debug("unknown contract: " + tickerId);
            return;
        }
        InstrumentState state = (InstrumentState) subscriptions.get(contract.m_localSymbol);
        if (state == null) {
            Log.debug("unknown instrument: " + tickerId);
            return;
        }

        switch (field) {
            case TickType.BID_SIZE:
                state.bid.quantity = size;
                state.sendBid();
                break;
            case TickType.ASK_SIZE:
                state.ask.quantity = size;
                state.sendAsk();
                break;
        }
    }

    /**
     * Handles only the field numbered 48 and returns at once for all other fields.
     */
    public final void tickString(int tickerId, int field, String value) {
        switch (field) {
            case 48: //rtVolume
                break;
            default:
                return;
        }
        Contract contract = contractsById.get(tickerId);
        if (contract == null) {
            Log.debug("unknown contract: " + tickerId);
            return;
        }
        InstrumentState state = (InstrumentState) subscriptions.get(contract.m_localSymbol);
        if (state == null) {
            Log.debug("unknown instrument: " + tickerId);
            return;
        }
        try {
            // The value is split on semicolons. Part 0 carries the price with an optional
            // RTVolume= prefix, part 1 the size, and part 2 is handed to the trade handler. An
            // empty first part marks a tick with no trade.
            String[] parts = value.split(";");
            if (parts[0].isEmpty()) {
                Log.debug(
                        "tickString() invalid message:" + tickerId + " " + field + " " + value);
                return;
            }

            double price = Double.parseDouble(parts[0].replace("RTVolume=", ""));
            int size = Integer.parseInt(parts[1]);
            // The price is kept in ticks as a double without rounding. Example: 101.25 with pips
            // 0.25 gives 405.0. The aggressor side is then judged from the current depth handler
            // state.
            double nonAdjustedPrice = price / state.info.pips;
            boolean isBid = state.depthHandler.isBidAggressor(nonAdjustedPrice);

            boolean isForeignMmCustomer = state.tradeHandler.processTrade(nonAdjustedPrice,
                    parts[2], isBid, false);

            TradeInfo info = new TradeInfo(false, isBid, isForeignMmCustomer, false);
            for (Layer1ApiDataListener listener : dataListeners) {
                listener.onTrade(contract.m_localSymbol, nonAdjustedPrice, size, info);
            }

        } catch (Exception e) {
            Log.warn("tickString() error: " + tickerId + " " + field + " " + value, e);
        }
    }

    public final void tickGeneric(int tickerId, int tickType, double value) {

    }

    public final void tickOptionComputation(
            int tickerId,
            int field,
            double impliedVol,
            double delta,
            double optPrice,
            double pvDividend,
            double gamma,
            double vega,
            double theta,
            double undPrice) {
    }

    public final void tickEFP(
            int tickerId,
            int tickType,
            double basisPoints,
            String formattedBasisPoints,
            double totalDividends,
            int holdDays,
            String futureExpiry,
            double dividendImpact,
            double dividendsToExpiry) {
    }

    /**
     * Updates an order already registered by openOrder. Status reports for an order id with no
     * perm-id mapping yet are ignored and not buffered.
     */
    public final void orderStatus(
            int orderId,
            String statusString,
            int filled,
            int remaining,
            double avgFillPrice,
            int permId,
            int parentId,
            double lastFillPrice,
            int clientId,
            String whyHeld) {
        Log.debug(
                "orderStatus " + orderId + " " + statusString + " " + filled + " " + remaining
                        + " " + ""
                        + avgFillPrice);
        String orderKey = permIdsByOrderId.get(orderId);
        OrderInfoBuilder builder = orderBuilders.get(orderKey);
        if (builder == null) {
            // order not known yet
            return;
        }
        OrderStatus status = toOrderStatus(statusString);
        if (status == null) {
            // unrecognized status, skip
            return;
        }

        // A stop counts as triggered unless whyHeld mentions a trigger, so a null whyHeld is
        // treated as triggered.
        builder.setStopTriggered(whyHeld == null || !whyHeld.contains("trigger"));
        builder.setModificationUtcTime(NanoClock.currentTimeNanos());
        builder.setUnfilled(remaining);
        builder.setFilled(filled);
        builder.setAverageFillPrice(avgFillPrice);
        builder.setStatus(status);
        handleOrderUpdate(builder.build());
        // A PositionState created here as a default is not stored in the map, so for a new symbol
        // it only publishes zero figures.
        positionStates
                .getOrDefault(builder.getInstrumentAlias(),
                        new PositionState(builder.getInstrumentAlias()))
                .notifyStatus();
    }

    /**
     * Registers or refreshes an order keyed by perm id and records the order-id mapping that
     * orderStatus and updateOrder depend on. Unknown order types fall back to LMT, and
     * unrecognised statuses are dropped before anything is stored.
     */
    public final void openOrder(
            int orderId,
            Contract contract,
            Order order,
            OrderState orderState) {
        Log.debug("openOrder" + orderId + contract.m_localSymbol + orderState.m_status);
        OrderType orderType = OrderType.valueOfLoose(order.m_orderType);
        if (orderType == null) {
            orderType = OrderType.LMT;
        }
        OrderStatus orderStatus = toOrderStatus(orderState.m_status);
        // valueOf throws for a time-in-force string with no matching OrderDuration constant, so
        // such orders stop here.
        OrderDuration orderDuration = OrderDuration.valueOf(order.m_tif);

        if (orderStatus == null) {
            // unrecognized status, skip
            return;
        }
        String orderKey = Integer.toString(order.m_permId);
        permIdsByOrderId.put(orderId, orderKey);
        OrderInfoBuilder builder = orderBuilders.get(orderKey);
        // True when a builder for this perm id already existed from an earlier openOrder callback.
        boolean justSubmitted = (builder != null);
        if (builder == null) {
            String clientId = this.clientIdsByOrderId.get(orderId);
            builder = new IbOrderInfo(contract.m_localSymbol, order, contract, orderKey,
                    "BUY".equals(order.m_action),
                    orderType, clientId);
            orderBuilders.put(orderKey, builder);
        }
        ((IbOrderInfo) builder).order = order;
        // Each price applies only to order types that use it. MKT and STP get a NaN limit, while
        // MKT and LMT get a NaN stop.
        builder.setLimitPrice(
                orderType == OrderType.MKT || orderType == OrderType.STP ? Double.NaN
                        : order.m_lmtPrice);
        builder.setStopPrice(
                orderType == OrderType.MKT || orderType == OrderType.LMT ? Double.NaN
                        : order.m_auxPrice);
        builder.setStopTriggered(order.m_notHeld);
        builder.setModificationUtcTime(NanoClock.currentTimeNanos());
        builder.setUnfilled(order.m_totalQuantity);

        builder.setStatus(orderStatus);
        builder.setDuration(orderDuration);
        // An order first seen already filled is announced as WORKING before FILLED, so listeners
        // know the order exists before its fill.
        if (!justSubmitted && orderStatus == OrderStatus.FILLED) {
            builder.setStatus(OrderStatus.WORKING);
            handleOrderUpdate(builder.build());
            builder.setStatus(OrderStatus.FILLED);
        }
        handleOrderUpdate(builder.build());
        // Position status is republished only on the first sighting of a non-rejected order, which
        // refreshes the per-side working order counts.
        if (!justSubmitted && orderStatus != OrderStatus.REJECTED) {
            positionStates.putIfAbsent(contract.m_localSymbol,
                    new PositionState(contract.m_localSymbol));
            positionStates.get(contract.m_localSymbol).notifyStatus();
        }

    }

    /**
     * Maps TWS status text to OrderStatus. Example: "PreSubmitted" becomes WORKING after
     * upper-casing. Other strings go through valueOfLoose with DISCONNECTED remapped to REJECTED,
     * so the result may be null and callers skip the update then.
     */
    private static OrderStatus toOrderStatus(String statusStr) {
        OrderStatus orderStatus;
        switch (statusStr.toUpperCase()) {
            case "SUBMITTED":
            case "PRESUBMITTED": {
                orderStatus = OrderStatus.WORKING;
                break;
            }
            default: {
                orderStatus = OrderStatus.valueOfLoose(statusStr);
                if (orderStatus == OrderStatus.DISCONNECTED) {
                    orderStatus = OrderStatus.REJECTED;
                }
                break;
            }
        }
        return orderStatus;
    }

    /**
     * Overwrites position, P&L and average cost for the symbol with the latest portfolio snapshot
     * and republishes it. The executed quantity and magnifier are left unchanged.
     */
    public final void updatePortfolio(
            Contract contract,
            int position,
            double marketPrice,
            double marketValue,
            double averageCost,
            double unrealizedPNL,
            double realizedPNL,
            String accountName) {
        positionStates.putIfAbsent(contract.m_localSymbol,
                new PositionState(contract.m_localSymbol));

        PositionState state = positionStates.get(contract.m_localSymbol);

        state.position = position;
        state.unrealizedPnl = unrealizedPNL;
        state.realizedPnl = realizedPNL;
        state.averageCost = averageCost;
        state.notifyStatus();
    }

    public final void updateAccountValue(String key, String value, String currency,
            String accountName) {
        //ignored
    }

    public final void updateAccountTime(String timeStamp) {
        //ignored
    }

    public final void accountDownloadEnd(String accountName) {

    }

    /**
     * Seeds the counter that sendOrder increments for each new order id.
     */
    public final void nextValidId(int orderId) {
        nextOrderId = orderId;
    }

    /**
     * Finishes a subscription. It derives tick size and size multiplier, creates the
     * InstrumentState that market data callbacks look up, and announces the instrument.
     */
    public final void contractDetails(int reqId, ContractDetails contractDetails) {
        Contract contract = contractsById.get(reqId);
        if (contract == null) {
            Log.debug("contractDetails: unknown contract: " + reqId);
            return;
        }
        // The multiplier falls back to 1 when the contract summary has none. Example: minTick
        // 0.25, magnifier 1 and multiplier "50" give pips 0.25 and a size multiplier of 50.
        contractDetails.m_minTick *= contractDetails.m_priceMagnifier;
        contractDetails.m_priceMagnifier = (int) (
                (contractDetails.m_summary.m_multiplier != null) ? Double
                        .parseDouble(contractDetails.m_summary.m_multiplier) : 1)
                / contractDetails.m_priceMagnifier;

        double pips = contractDetails.m_minTick;
        double sizeMultiplier = contractDetails.m_priceMagnifier;
        // A configured per-symbol override replaces the derived tick size but leaves the size
        // multiplier unchanged.
        if (SymbolSpecOverrides.hasOverride(contract.m_localSymbol)) {
            pips = SymbolSpecOverrides.getOverride(contract.m_localSymbol);
        }
        // Open orders are requested, and automatic binding is turned on, on every contract details
        // callback, so each new subscription re-syncs orders.
        clientSocket.reqOpenOrders();
        clientSocket.reqAutoOpenOrders(true);
        String alias = contract.m_localSymbol + " - " + contractDetails.m_longName;

        InstrumentInfo info = new InstrumentInfo(contract.m_localSymbol, contract.m_exchange,
                contract.m_secType, pips, sizeMultiplier, alias, false);
        // Creating the state here is what lets tick, depth and historical callbacks for this
        // request id start being processed.
        InstrumentState state = new InstrumentState(info.symbol, info);
        subscriptions.put(info.symbol, state);

        for (Layer1ApiInstrumentListener listener : instrumentListeners) {
            listener.onInstrumentAdded(info.symbol, info);
        }
        positionStates.putIfAbsent(contract.m_localSymbol,
                new PositionState(contract.m_localSymbol));
        PositionState ps = positionStates.get(contract.m_localSymbol);
        // Gives the position state the divisor that notifyStatus applies to average cost.
        ps.priceMagnifier = contractDetails.m_priceMagnifier;
        ps.notifyStatus();
    }

    public final void bondContractDetails(int reqId, ContractDetails contractDetails) {

    }

    public final void contractDetailsEnd(int reqId) {
    }

    /**
     * Reports the fill under the perm-id order key used by openOrder and adds its shares to the
     * symbol's executed total.
     */
    public final void execDetails(int orderId, Contract contract, Execution execution) {
        Log.debug(
                "Execution. Order id:" + orderId + " " + contract.m_localSymbol + " " + execution.m_time
                        + " "
                        + execution.m_side
                        + "ex. shares: " + execution.m_shares + " price: " + execution.m_avgPrice
                        + " cumQty: "
                        + execution.m_shares + "");
        handleExecution(new ExecutionInfo(Integer.toString(execution.m_permId), execution.m_shares,
                execution.m_price, execution.m_execId, 0L));
        positionStates.putIfAbsent(contract.m_localSymbol,
                new PositionState(contract.m_localSymbol));
        PositionState ps = positionStates.get(contract.m_localSymbol);
        ps.executedQuantity += execution.m_shares;
        ps.notifyStatus();
    }

    public final void execDetailsEnd(int reqId) {

    }

    /**
     * Converts the depth price to ticks and forwards position, operation and side unchanged to the
     * book. Zero-like prices and ids without contract or instrument state are ignored.
     */
    public final void updateMktDepth(int tickerId, int position, int operation, int side, double price, int size) {
        if (!isNonZero(price)) {
            return;
        }
        Contract c = contractsById.get(tickerId);
        if (c == null) {
            return;
        }
        InstrumentState state = (InstrumentState) subscriptions.get(c.m_localSymbol);
        if (state == null) {
            return;
        }

        int priceInTicks = (int) Math.round(price / state.info.pips);
        state.book.applyUpdate(position, operation, side, priceInTicks, size);
    }

    /**
     * The market maker is ignored, so level 2 rows feed the same book as plain depth rows.
     */
    public final void updateMktDepthL2(int tickerId, int position, String marketMaker, int operation, int side, double price, int size) {
        updateMktDepth(tickerId, position, operation, side, price, size);
    }

    public final void updateNewsBulletin(int msgId, int msgType, String message,
            String origExchange) {
    }

    /**
     * Builds one AccountInfo per comma-separated id. When admin listeners exist, the choice comes
     * from a SelectAccountMessage sent to them. Example: "A,B" with no listeners selects A.
     */
    public final void managedAccounts(String accountsList) {
        AccountInfo list[] = Arrays.stream(accountsList.split(",")).map(x -> new AccountInfo(x))
                .toArray(n -> new AccountInfo[n]);
        int idx = 0;
        if (adminListeners.size() > 0) {
            SelectAccountMessage message = new SelectAccountMessage(list);
            for (Layer1ApiAdminListener listener : adminListeners) {
                listener.onUserMessage(message);
            }
            try {
                idx = message.get();
            } catch (InterruptedException e) {
                Log.error("Account selection failed - using the first one", e);

            }
        }
        this.account = list[idx].summary;

    }

    public final void receiveFA(int faDataType, String xml) {

    }

    /**
     * Tracks the newest bar per request by comparing the date strings, and publishes it in ticks
     * when the string starting with "finished" arrives. With no bars before that marker, nothing
     * is sent.
     */
    public final void historicalData(int reqId, String date, double open, double high, double low, double close,
            int volume, int count, double WAP, boolean hasGaps) {
        Contract contract = contractsById.get(reqId);
        if (contract == null) {
            Log.debug("unknown contract: " + reqId);
            return;
        }
        boolean finished = date.startsWith("finished");
        HistoricalBar bar = this.historicalBars.get(reqId);
        if (bar == null) {
            if (!finished) {
                bar = new HistoricalBar(date, open, high, low, close);
                this.historicalBars.put(reqId, bar);
            }
        } else if (!finished) {
            // Ordering relies on lexicographic comparison of the date strings, which follows time
            // order only when all strings share one fixed-width format.
            if (bar.time.compareTo(date) < 0) {
                bar = new HistoricalBar(date, open, high, low, close);
                this.historicalBars.put(reqId, bar);
            }
        } else {
            SubscribedInstrument state = subscriptions.get(contract.m_localSymbol);
            if (state == null) {
                Log.debug("unknown instrument: " + reqId);
                return;
            }
            // Example: close 101.25 with pips 0.25 becomes 405 ticks in the YesterdayBar.
            int tOpen = (int) Math.round(bar.open / state.info.pips);
            int tHigh = (int) Math.round(bar.high / state.info.pips);
            int tLow = (int) Math.round(bar.low / state.info.pips);
            int tClose = (int) Math.round(bar.close / state.info.pips);
            YesterdayBar yesterdayBar = new YesterdayBar(contract.m_localSymbol, tOpen, tHigh, tLow,
                    tClose);
            for (Layer1ApiAdminListener listener : adminListeners) {
                listener.onUserMessage(yesterdayBar);
            }
        }
    }

    public final void realtimeBar(int reqId, long time, double open, double high, double low, double close,
            long volume, double WAP, int count) {

    }

    public final void scannerParameters(String xml) {

    }

    public final void scannerData(int reqId, int rank, ContractDetails contractDetails, String distance,
            String benchmark, String projection, String legsStr) {

    }

    public final void scannerDataEnd(int reqId) {

    }

    public final void currentTime(long time) {

    }

    public final void fundamentalData(int reqId, String data) {

    }

    public final void deltaNeutralValidation(int reqId, UnderComp underComp) {

    }

    public final void tickSnapshotEnd(int reqId) {

    }

    public final void marketDataType(int reqId, int marketDataType) {

    }

    /**
     * Treats magnitudes up to 1e-6 as zero, so both 0 and 1e-7 count as absent prices.
     */
    private static boolean isNonZero(double d) {
        return Math.abs(d) > 1e-6;
    }

}

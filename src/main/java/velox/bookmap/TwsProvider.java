/*
 * Connects the IB client socket API to the Layer1 provider framework. subscribe builds a Contract,
 * stores it under a new request id, and asks for contract details, market data, depth and daily
 * history; each EWrapper callback then uses its request id to find the contract, the symbol and
 * the InstrumentEntry. Prices are turned into integer tick counts using the instrument's pips and
 * fed to depthTracker, DepthBook or the trade listeners. Orders leave through placeNewOrder and
 * updateOrder, while openOrder and orderStatus keep OrderWrapper builders keyed by permanent id.
 * Ticks are dropped until contractDetails has created the symbol's InstrumentEntry.
 */
package velox.bookmap;

import com.ib.client.Contract;
import com.ib.client.ContractDetails;
import com.ib.client.EClientSocket;
import com.ib.client.EWrapper;
import com.ib.client.Execution;
import com.ib.client.Order;
import com.ib.client.OrderState;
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

public class TwsProvider extends AbstractLayer1Provider implements
		EWrapper {
    
    /**
     * Latest price and size for one side of the top of book. A NaN price or a -1 size means that
     * value has not arrived yet, so nothing is sent until both are filled.
     */
    static class Quote2 {
	double price = Double.NaN;
	int size = -1;

	private Quote2() {}
    }

    /**
     * Per-symbol state, created in contractDetails. bid and ask gather price and size ticks that
     * arrive separately, and depthBook turns positional depth rows into price levels.
     */
    final class InstrumentEntry extends AbstractLayer1Provider.InstrumentEntry {
	final Quote2 bid = new Quote2();
	final Quote2 ask = new Quote2();
	private final DepthBook depthBook;

	public InstrumentEntry(String alias, InstrumentInfo instrumentInfo) {
	    super(alias, instrumentInfo);
	    // DepthBook calls back with a side, a tick price and a size for each level it changes, and
	    // the lambda passes that straight to depthTracker.
	    depthBook = new DepthBook((isBid, price, size) -> {
		depthTracker.setLevel(isBid, price, size);
	    });
	}

	/**
	 * Publishes the best bid only after tickPrice and tickSize have both filled it. The price is
	 * rounded to ticks, so 100.25 with pips 0.25 gives 401.
	 */
	public void sendBid() {
	    if (Double.isNaN(bid.price) || bid.size < 0) {
		return;
	    }
	    depthTracker.setBest(true,
		    (int) Math.round(bid.price / getInstrumentInfo().pips), bid.size);
	}

	/**
	 * Does the same as sendBid for the ask side, with the same wait for both price and size.
	 */
	public void sendAsk() {
	    if (Double.isNaN(ask.price) || ask.size < 0) {
		return;
	    }
	    depthTracker.setBest(false,
		    (int) Math.round(ask.price / getInstrumentInfo().pips), ask.size);
	}

    }

     /**
      * Order builder that also keeps the socket Order and its Contract, so later changes can be
      * resent under the same order id and contract.
      */
     static class OrderWrapper extends OrderInfoBuilder {
	 private final Contract contract;
	 public Order order;
	 
	 public OrderWrapper(String instrumentAlias,
		 Order m_order,
		 Contract contract,
		 String orderId,
		 boolean isBuy,
		 OrderType limit,
		 String clientId) {
	    super(instrumentAlias, orderId, isBuy, limit, clientId, false);
	    order = m_order;
	    this.contract = contract;
	}

	 /**
	  * Copies into a fresh Order only the fields that placeNewOrder sets, so updateOrder can
	  * change price or quantity without altering the stored order. Keeping m_orderId unchanged
	  * makes placeOrder modify the existing order instead of opening a new one.
	  */
	 public Order toOrder() {
	    Order o = new Order();
	    o.m_action = order.m_action;
	    o.m_totalQuantity = order.m_totalQuantity;
	    o.m_orderType = order.m_orderType;
	    o.m_lmtPrice = order.m_lmtPrice;
	    o.m_auxPrice = order.m_auxPrice;
	    o.m_orderId = order.m_orderId;
	    o.m_tif = order.m_tif;
	    o.m_outsideRth = order.m_outsideRth;
	    return o;
	}
    }
    /**
     * Per-symbol position, PnL and traded volume, gathered from updatePortfolio, execDetails and
     * contractDetails. Each change is pushed out again through publishStatus.
     */
    final class PortfolioEntry {
	public int quantity;
	public final String symbol;
	public double averageCost;
	public double unrealizedPnl;
	public double realizedPnl;
	public int volume;
	/**
	 * Stays NaN until contractDetails sets it, so any average price reported before then is NaN.
	 */
	double priceMagnifier = Double.NaN;

	public PortfolioEntry(String symbol) {
	    this.symbol = symbol;
	}

	/**
	 * The average price is averageCost divided by priceMagnifier, so 5000 with a magnifier of 50
	 * reports 100. Buy and sell volumes come from volumeTrackers and are reported as 0 when the
	 * symbol has no tracker.
	 */
	void publishStatus() {
	    OrderVolumeTracker tracker = volumeTrackers.get(symbol);
	    if (symbol == null) {
		return;
	    }
	    TwsProvider.super.onStatus(symbol, unrealizedPnl,
		realizedPnl, "", quantity, averageCost / priceMagnifier,
		volume,
		tracker == null ? 0 : tracker.getBuyVolume(),
		tracker == null ? 0 : tracker.getSellVolume());
	}
    }
    /**
     * One historical bar as received, kept so historicalData can hold the latest bar for each
     * request id.
     */
    static class HistoricalBar {
	public final String time;
	public final double open;
	public final double high;
	public final double low;
	public final double close;

	public HistoricalBar(String time, double open, double high, double low,
		double close) {
	    this.time = time;
	    this.open = open;
	    this.high = high;
	    this.low = low;
	    this.close = close;

	}
    }

    /**
     * Every request goes out through this socket, and its answers arrive on this object's EWrapper
     * methods.
     */
    private final EClientSocket socket = new EClientSocket(this);
    /**
     * Incremented before use, so request ids start at 1 and each new subscription gets its own id.
     */
    private int requestCounter;

    private final HashMap<String, PortfolioEntry> portfolioEntries = new HashMap<String, PortfolioEntry>();
    private final HashMap<Integer, HistoricalBar> historicalBars = new HashMap<Integer, HistoricalBar>();
    /**
     * symbolToRequestId and contracts link a symbol to its request id and that id back to its
     * Contract. subscribe fills both, and unsubscribe or the not-found error branch clears them.
     */
    private final HashMap<String, Integer> symbolToRequestId = new HashMap<String, Integer>();
    private final HashMap<Integer, Contract> contracts = new HashMap<Integer, Contract>();
    /**
     * Maps the socket's order id to the permanent id string that keys orderBuilders. openOrder
     * fills it and orderStatus reads it.
     */
    private final HashMap<Integer, String> permIds = new HashMap<Integer, String>();
    /**
     * Client id recorded by placeNewOrder and read when openOrder first builds the wrapper for
     * that order id.
     */
    private final HashMap<Integer, String> clientIds = new HashMap<Integer, String>();
    /**
     * Set by nextValidId and advanced by one for each order placed.
     */
    private int nextOrderId;
    /**
     * Null until managedAccounts picks an account, so login passes whatever value it holds at that
     * moment.
     */
    private String accountCode;

    @Override
    public void subscribe(SubscribeInfo si) {
	String symbol = si.symbol;
	String exchange = si.exchange;
	String type = si.type;
	if (symbolToRequestId.containsKey(symbol)) {
	    for (Layer1ApiInstrumentListener l : instrumentListeners) {
		l.onInstrumentAlreadySubscribed(symbol, exchange, type);
	    }
	    return;
	}

	if ("IDEALPRO".equals(exchange)) {
	    for (Layer1ApiAdminListener l : adminListeners) {
		l
			.onSystemTextMessage(
				"FX contracts (IDEALPRO) are not supported yet by Marketview. Please submit a request to support@marketview.example",
				SystemTextMessageType.UNCLASSIFIED);
	    }
	    for (Layer1ApiInstrumentListener l : instrumentListeners) {
		l.onInstrumentNotFound(symbol, exchange, type);
	    }
	    return;
	}

	int requestId = ++requestCounter;

	Contract contract = new Contract();
	contract.m_localSymbol = symbol;
	contract.m_secType = type;
	contract.m_exchange = exchange;
	// Stock contracts get USD as currency; no other type has a currency set here.
	if ("STK".equals(type)) {
	    contract.m_currency = "USD";
	}
	// Both maps are filled before any request goes out, so callbacks that arrive at once can find
	// the contract.
	symbolToRequestId.put(symbol, requestId);
	contracts.put(requestId, contract);
	socket.reqContractDetails(requestId, contract);

	requestMarketData(requestId, contract);

	// Waits half a second between the market data request and the depth request. An interruption
	// becomes a RuntimeException, so depth and history are then never requested.
	try {
	    Thread.sleep(500);
	} catch (InterruptedException e) {
	    throw new RuntimeException("Subscribe pause error", e);
	}

	socket.reqMktDepth(requestId, contract, 20);

	// Asks for seven days of daily TRADES bars, of which historicalData keeps the latest one.
	socket.reqHistoricalData(requestId, contract, "", "7 D", "1 day",
		"TRADES", 1, 1);
    }

    /**
     * For stocks, adds an extra generic tick and sets the exchange to SMART for the market data
     * request only. The exchange is put back afterwards because the same Contract stays in
     * contracts and is later used for depth, error messages and re-requests.
     */
    protected void requestMarketData(int requestId, Contract contract) {
	String ticks = "233";
	String exchange = contract.m_exchange;
	if (contract.m_secType.equals("STK")) {
	    ticks += ",236";
	    contract.m_exchange = "SMART";
	}
	socket.reqMktData(requestId, contract, ticks, false);
	if (contract.m_secType.equals("STK")) {
	    contract.m_exchange = exchange;
	}
    }

    @Override
    public void unsubscribe(String symbol) {
	Integer requestId = symbolToRequestId.get(symbol);
	if (requestId != null) {
	    socket.cancelMktDepth(requestId);
	    socket.cancelMktData(requestId);
	    contracts.remove(requestId);
	    symbolToRequestId.remove(symbol);
	    instruments.remove(symbol);
	    for (Layer1ApiInstrumentListener l : instrumentListeners) {
		l.onInstrumentRemoved(symbol);
	    }
	}
    }

    @Override
    public void sendOrder(OrderSendParameters orderParams) {
	placeNewOrder(orderParams, null);
    }

    @Override
    public void updateOrder(OrderUpdateParameters orderParams) {
	String orderId = orderParams.orderId;
	OrderWrapper wrapper = (OrderWrapper) orderBuilders.get(orderId);
	Order o = wrapper.toOrder();
	Contract contract = wrapper.contract;
	if (orderParams.getClass() == OrderCancelParameters.class) {
	    socket.cancelOrder(o.m_orderId);
	} else if (orderParams.getClass() == OrderMoveParameters.class) {
	    OrderMoveParameters p = (OrderMoveParameters) orderParams;
	    OrderType type = wrapper.getType();
	    // Only types that carry a limit take a new limit price, and only stop types whose stop has
	    // not triggered take a new stop price.
	    if (type == OrderType.LMT || type == OrderType.STP_LMT) {
		o.m_lmtPrice = p.limitPrice;
	    }
	    if ((type == OrderType.STP || type == OrderType.STP_LMT)
		    && !wrapper.isStopTriggered()) {
		o.m_auxPrice = p.stopPrice;
	    }
	    socket.placeOrder(o.m_orderId, contract, o);
	} else if (orderParams.getClass() == OrderMoveToMarketParameters.class) {
	    throw new UnsupportedOperationException("Not supported yet");
	} else if (orderParams.getClass() == OrderResizeParameters.class) {
	    OrderResizeParameters p = (OrderResizeParameters) orderParams;
	    // The new total is the filled amount plus the requested size; with 3 filled and a resize
	    // to 5, a total of 8 is sent.
	    o.m_totalQuantity = wrapper.getFilled() + p.size;
	    socket.placeOrder(o.m_orderId, contract, o);
	}
    }

    @Override
    public void login(LoginData loginData) {
	TwsLoginData tloginData = (TwsLoginData) loginData;
	socket.eConnect(tloginData.host, tloginData.port, tloginData.clientId);
	if (socket.isConnected()) {
	    socket.reqAccountUpdates(true, accountCode);
	    for (Layer1ApiAdminListener l : adminListeners) {
		l.onLoginSuccessful();
	    }
	}
    }

    @Override
    public String getSource() {
	return "IB";
    }

    @Override
    public void close() {
	socket.eDisconnect();
    }

    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
	Layer1ApiProviderSupportedFeaturesBuilder builder = new Layer1ApiProviderSupportedFeaturesBuilder();
	builder.setTrading(true);
	builder.setSupportedOrderDurations(Arrays.asList(
		OrderDuration.DAY, OrderDuration.GTC, OrderDuration.FOK,
		OrderDuration.IOC));
	builder.setSupportedStopOrders(Arrays
		.asList(OrderType.MKT, OrderType.LMT));
	builder.setExchangeUsedForSubscription(true);
	builder.setTypeUsedForSubscription(true);
	return builder.build();
    }

    public void error(Exception e) {
	Log.warn("TWS error", e);
    }

    public void error(String str) {
	Log.warn("TWS error " + str);
    }

    /**
     * Turns socket error codes into listener notifications. Every code except 202 is also written
     * to the warning log.
     */
    public void error(int id, int code, String msg) {
	boolean logIt = true;
	switch (code) {
	case 200:
	// For these codes the id is treated as a failed subscription: listeners are told the
	// instrument was not found, and the mappings are dropped so the symbol can be subscribed
	// again.
	case 321:
	    Contract contract = contracts.get(id);
	    if (contract != null) {
		for (Layer1ApiInstrumentListener l : instrumentListeners) {
		    l.onInstrumentNotFound(contract.m_localSymbol,
			    contract.m_exchange, contract.m_secType);
		}
		contracts.remove(id);
		symbolToRequestId.remove(contract.m_localSymbol);
	    }
	    break;
	case 309:
	    for (Layer1ApiAdminListener l : adminListeners) {
		l.onSystemTextMessage(msg
			+ "\nYou will only receive BBO for this instrument.",
			SystemTextMessageType.UNCLASSIFIED);
	    }
	    break;
	// unsubscribe runs first, cancelling the requests and removing the instrument; listeners then
	// get a message with the symbol, exchange, code and id.
	case 354:
	    contract = contracts.get(id);
	    if (contract != null) {
		unsubscribe(contract.m_localSymbol);
		for (Layer1ApiAdminListener l : adminListeners) {
		    l
			    .onSystemTextMessage(
				    String
					    .format(
						    "%s:\n%s @ %s\nerror code: %d; id: %d",
						    msg, contract.m_localSymbol,
						    contract.m_exchange,
						    code, id),
				    SystemTextMessageType.UNCLASSIFIED);
		}
	    }
	    break;
	case 202:
	    logIt = false;
	    break;
	case 507:
	    for (Layer1ApiAdminListener l : adminListeners) {
		l.onConnectionLost(DisconnectionReason.FATAL,
			"Connectivity between TWS and Marketview has been lost.");
	    }
	    break;
	case 502:
	    for (Layer1ApiAdminListener l : adminListeners) {
		l
			.onLoginFailed(
				LoginFailedReason.NO_LOCAL_CONNECTION,
				"Cannot connect to TWS.\n1) Make sure that Interactive Brokers TWS is running\n2) Confirm that \"Enable ActiveX and Socket Clients\" is enabled on the TWS \"Configure->API\" menu\n3) Make sure that port in IB TWS settings corresponds with the port in connection settings of InteractiveBrokers");
	    }
	    break;
	case 1100:
	    for (Layer1ApiAdminListener l : adminListeners) {
		l.onConnectionLost(DisconnectionReason.NO_INTERNET,
			"Connectivity between TWS and IB servers has been lost.");
	    }
	    break;
	case 1102:
	    for (Layer1ApiAdminListener l : adminListeners) {
		l.onConnectionRestored();
	    }
	    break;
	// After notifying listeners, asks again for market data for every contract still held, reusing
	// the original request ids; depth and history are not requested again.
	case 1101:
	    for (Layer1ApiAdminListener l : adminListeners) {
		l.onConnectionRestored();
	    }
	    for (Map.Entry<Integer, Contract> entry : contracts.entrySet()) {
		requestMarketData(entry.getKey(), entry.getValue());
	    }
	    break;
	default:
	    break;
	}
	if (logIt) {
	    Log.warn("TWS error: " + id + " " + code + " " + msg);
	}
    }

    public void connectionClosed() {
	for (Layer1ApiAdminListener l : adminListeners) {
	    l.onConnectionLost(DisconnectionReason.FATAL,
		    "Connection was closed.");
	}
    }

    /**
     * Treats any price within 1e-6 of zero as absent; tickPrice and updateMktDepth drop such
     * prices.
     */
    private boolean isValidPrice(double price) {
        return Math.abs(price) > 1e-6;
    }

    @Override
    public void tickPrice(int tickerId, int field, double price,
	    int canAutoExecute) {
        if (!isValidPrice(price)) {
            return;
        }
	Contract contract = contracts.get(tickerId);
	if (contract == null) {
	    Log.debug("unknown contract: " + tickerId);
	    return;
	}
	InstrumentEntry instrumentEntry = (InstrumentEntry) instruments
		.get(contract.m_localSymbol);
	if (instrumentEntry == null) {
	    Log.debug("unknown instrument: " + tickerId);
	    return;
	}
	switch (field) {
	case 1: // bid price
	    instrumentEntry.bid.price = price;
	    instrumentEntry.sendBid();
	    break;
	case 2: // ask price
	    instrumentEntry.ask.price = price;
	    instrumentEntry.sendAsk();
	    break;
	default:
	    break;
	}
    }

    @Override
    public void tickSize(int tickerId, int field, int size) {
	Contract contract = contracts.get(tickerId);
	if (contract == null) {
	    Log.debug("unknown contract: " + tickerId);
	    return;
	}
	InstrumentEntry instrumentEntry = (InstrumentEntry) instruments
		.get(contract.m_localSymbol);
	if (instrumentEntry == null) {
	    Log.debug("unknown instrument: " + tickerId);
	    return;
	}
	switch (field) {
	case 0: // bid size
	    instrumentEntry.bid.size = size;
	    instrumentEntry.sendBid();
	    break;
	case 3: // ask size
	    instrumentEntry.ask.size = size;
	    instrumentEntry.sendAsk();
	    break;
	default:
	    break;
	}
    }

    @Override
    public void tickString(int tickerId, int field, String value) {
    	// only real-time volume ticks are handled
    	if (field != 48) {
    		return;
    	}
    	Contract contract = contracts.get(tickerId);
    	if (contract == null) {
    	    Log.debug("unknown contract: " + tickerId);
    	    return;
    	}
    	InstrumentEntry instrumentEntry = (InstrumentEntry) instruments
    		.get(contract.m_localSymbol);
    	if (instrumentEntry == null) {
    	    Log.debug("unknown instrument: " + tickerId);
    	    return;
    	}
    	try {
    	    // The value is split on ';': the first part, with its prefix removed, is the price and
    	    // the second is the size, while the third is passed to executionTracker unchanged. The
    	    // price becomes ticks without rounding, so 100.5 with pips 0.25 gives 402.0. Missing
    	    // parts or parse failures are caught and logged below.
    	    String[] components = value.split(";");
    	    String pricePart = components[0];
    	    if (pricePart.isEmpty()) {
    		Log.debug("tickString() invalid message:" + tickerId + " "
    			+ field + " " + value);
    		return;
    	    }
    	    double price = (Double.parseDouble(pricePart.replace(
    		    "RTVolume=", ""))) / instrumentEntry.getInstrumentInfo().pips;
    	    int size = Integer.parseInt(components[1]);
    	    if (size < 0) {
    		throw new RuntimeException("invalid size parsed : "
    			+ tickerId + " " + field + " " + value);
    	    }
    	    // depthTracker decides the aggressor side from the price, and executionTracker
    	    // receives that side with the third field.
    	    boolean isBid = instrumentEntry.depthTracker.isBidAggressor(price);
    	    boolean isAsk = instrumentEntry.executionTracker.isExecutionStart(price, components[2],
    		    isBid, false);
    	    TradeInfo tradeInfo = new TradeInfo(false, isBid, isAsk, false);
    	    for (Layer1ApiDataListener l : dataListeners) {
    		l.onTrade(contract.m_localSymbol, price, size, tradeInfo);
    	    }
    	} catch (Exception e) {
    	    Log.warn("tickString() error: " + tickerId + " " + field + " "
    		    + value, e);
    	}
    }
    
    @Override
    public void orderStatus(int orderId, String status, int filled,
	    int remaining, double avgFillPrice, int permId, int parentId,
	    double lastFillPrice, int clientId, String whyHeld) {
	Log.debug("orderStatus " + orderId + " " + status + " " + filled
		+ " " + remaining + " " + avgFillPrice);
	String permIdStr = permIds.get(orderId);

	OrderInfoBuilder builder = orderBuilders.get(permIdStr);
	if (builder == null) {
	    return;
	}

	OrderStatus orderStatus = toOrderStatus(status);
	if (orderStatus == null) {
	    return;
	}
	// The stop is marked triggered unless whyHeld mentions "trigger"; a null whyHeld also counts
	// as triggered.
	builder.setStopTriggered(whyHeld == null || !whyHeld.contains("trigger"));
	builder.setModificationUtcTime(NanoClock.currentTimeNanos());
	builder.setUnfilled(remaining);
	builder.setFilled(filled);
	builder.setAverageFillPrice(avgFillPrice);
	builder.setStatus(orderStatus);
	super.publishOrderUpdate(builder.build());

	// If the symbol has no entry, a temporary one is published with zero amounts and a NaN average
	// price, and it is not stored.
	portfolioEntries.getOrDefault(builder.getInstrumentAlias(),
	    new PortfolioEntry(builder.getInstrumentAlias())).publishStatus();
    }

    public void openOrder(int orderId, Contract contract, Order o,
	    OrderState orderState) {
	Log.debug("openOrder" + orderId + contract.m_localSymbol
		+ orderState.m_status);
	OrderType orderType = OrderType.valueOfLoose(o.m_orderType);
	if (orderType == null) {
	    orderType = OrderType.LMT;
	}
	OrderStatus orderStatus = toOrderStatus(orderState.m_status);
	OrderDuration tif = OrderDuration.valueOf(o.m_tif);

	if (orderStatus == null) {
	    return;
	}

	String permId = Integer.toString(o.m_permId);

	permIds.put(orderId, permId);

	OrderInfoBuilder builder = orderBuilders.get(permId);
	// isNew is true when a builder for this permanent id already existed, so the !isNew branches
	// below run only the first time an order is seen.
	boolean isNew = builder != null;
	if (builder == null) {
	    String clientId = clientIds.get(orderId);
	    builder = new OrderWrapper(contract.m_localSymbol, o,
		    contract, permId, "BUY".equals(o.m_action), orderType,
		    clientId);
	    orderBuilders.put(permId, builder);
	}

	((OrderWrapper) builder).order = o;
	// The limit price is NaN for MKT and STP orders, and the stop price is NaN for MKT and LMT
	// orders; STP LMT keeps both.
	builder.setLimitPrice(orderType == OrderType.MKT
		|| orderType == OrderType.STP ? Double.NaN : o.m_lmtPrice);
	builder.setStopPrice(orderType == OrderType.MKT
		|| orderType == OrderType.LMT ? Double.NaN : o.m_auxPrice);
	builder.setStopTriggered(o.m_notHeld);
	builder.setModificationUtcTime(NanoClock.currentTimeNanos());
	builder.setUnfilled(o.m_totalQuantity);
	builder.setStatus(orderStatus);
	builder.setDuration(tif);

	// When an order is already filled the first time it is seen, a WORKING update goes out before
	// the FILLED one, so listeners see it open before it completes.
	if (!isNew && orderStatus == OrderStatus.FILLED) {
	    builder.setStatus(OrderStatus.WORKING);
	    publishOrderUpdate(builder.build());
	    builder.setStatus(OrderStatus.FILLED);
	}
	publishOrderUpdate(builder.build());
	
	if (!isNew && orderStatus != OrderStatus.REJECTED) {
	    portfolioEntries.putIfAbsent(contract.m_localSymbol,
		new PortfolioEntry(contract.m_localSymbol));
	    portfolioEntries.get(contract.m_localSymbol).publishStatus();
	}
    }

    @Override
    public void updatePortfolio(Contract contract, int position,
	    double marketPrice, double marketValue, double averageCost,
	    double unrealizedPNL, double realizedPNL, String accountName) {
	portfolioEntries.putIfAbsent(contract.m_localSymbol,
		new PortfolioEntry(contract.m_localSymbol));
	PortfolioEntry portfolioEntry = portfolioEntries
		.get(contract.m_localSymbol);
	portfolioEntry.quantity = position;
	portfolioEntry.unrealizedPnl = unrealizedPNL;
	portfolioEntry.realizedPnl = realizedPNL;
	portfolioEntry.averageCost = averageCost;
	portfolioEntry.publishStatus();
    }

    @Override
    public void nextValidId(int orderId) {
	this.nextOrderId = orderId;
    }

    @Override
    public void contractDetails(int reqId, ContractDetails contractDetails) {
	Contract contract = contracts.get(reqId);
	if (contract == null) {
	    Log.debug("contractDetails: unknown contract: " + reqId);
	    return;
	}

	// m_minTick is multiplied by the price magnifier, so a minTick of 0.01 with a magnifier of 100
	// gives pips 1.0. The multiplier is then cut to an int and integer-divided by the magnifier:
	// "50" with a magnifier of 1 gives 50, and a null multiplier counts as 1.
	contractDetails.m_minTick = contractDetails.m_minTick
		* contractDetails.m_priceMagnifier;
	contractDetails.m_priceMagnifier = (int) (contractDetails.m_summary.m_multiplier != null ? Double
		.parseDouble(contractDetails.m_summary.m_multiplier)
		: 1.0)
		/ contractDetails.m_priceMagnifier;

	double pips = contractDetails.m_minTick;
	double sizeMult = contractDetails.m_priceMagnifier;
	// An override replaces only pips; sizeMult keeps the computed value.
	if (SymbolSpecOverrides.hasOverride(contract.m_localSymbol)) {
	    pips = SymbolSpecOverrides.getOverride(contract.m_localSymbol);
	}

	// Every contract details response asks again for open orders and turns on automatic open-order
	// delivery.
	socket.reqOpenOrders();
	socket.reqAutoOpenOrders(true);

	String fullName = contract.m_localSymbol + " - "
		+ contractDetails.m_longName;
	InstrumentInfo instrumentInfo = new InstrumentInfo(
		contract.m_localSymbol, contract.m_exchange, contract.m_secType,
		pips, sizeMult, fullName, false);
	// Once the entry is stored here, the tick and depth callbacks begin forwarding data for this
	// symbol.
	InstrumentEntry instrumentEntry = new InstrumentEntry(
		instrumentInfo.symbol, instrumentInfo);
	instruments.put(instrumentInfo.symbol, instrumentEntry);
	for (Layer1ApiInstrumentListener l : instrumentListeners) {
	    l.onInstrumentAdded(instrumentInfo.symbol, instrumentInfo);
	}
	portfolioEntries.putIfAbsent(contract.m_localSymbol,
		new PortfolioEntry(contract.m_localSymbol));
	PortfolioEntry portfolioEntry = portfolioEntries
		.get(contract.m_localSymbol);
	// Stores the recomputed multiplier-over-magnifier value, which publishStatus divides
	// averageCost by.
	portfolioEntry.priceMagnifier = contractDetails.m_priceMagnifier;
	portfolioEntry.publishStatus();
    }

    @Override
    public void bondContractDetails(int reqId, ContractDetails contractDetails) {
        }

    @Override
    public void contractDetailsEnd(int reqId) {
        }

    @Override
    public void execDetails(int orderId, Contract contract, Execution execution) {
	Log.debug("Execution. Order id:" + orderId + " "
		+ contract.m_localSymbol + " " + execution.m_time + " "
		+ execution.m_side + "ex. shares: " + execution.m_shares
		+ " price: " + execution.m_avgPrice + " cumQty: "
		+ execution.m_shares);
	publishExecution(new ExecutionInfo(Integer.toString(execution.m_permId),
		execution.m_shares, execution.m_price, execution.m_execId, 0)
		);
	portfolioEntries.putIfAbsent(contract.m_localSymbol,
		new PortfolioEntry(contract.m_localSymbol));
	PortfolioEntry portfolioEntry = portfolioEntries
		.get(contract.m_localSymbol);
	portfolioEntry.volume = portfolioEntry.volume
		+ execution.m_shares;
	portfolioEntry.publishStatus();

    }

    @Override
    public void execDetailsEnd(int reqId) {
    }

    @Override
    public void updateMktDepth(int tickerId, int position, int operation,
	    int side, double price, int size) {
        if (!isValidPrice(price)) {
            return;
        }
	Contract contract = contracts.get(tickerId);
	if (contract == null) {
	    return;
	}
	InstrumentEntry instrumentEntry = (InstrumentEntry) instruments
		.get(contract.m_localSymbol);
	if (instrumentEntry == null) {
	    return;
	}
	int priceTicks = (int) Math.round(price / instrumentEntry.getInstrumentInfo().pips);
	instrumentEntry.depthBook.update(position, operation, side,
		priceTicks, size);
    }

    @Override
    public void updateMktDepthL2(int tickerId, int position,
	    String marketMaker, int operation, int side, double price, int size) {
	// The market maker is discarded, so L2 rows are handled exactly like plain depth rows.
	updateMktDepth(tickerId, position, operation, side, price, size);
    }

    @Override
    public void updateNewsBulletin(int msgId, int msgType, String message,
	    String origExchange) {
    }

    @Override
    public void managedAccounts(String accountsList) {
	AccountInfo[] accounts = Arrays.stream(accountsList.split(","))
		.map(x -> new AccountInfo(x)).toArray(i -> new AccountInfo[i]);
	int accountIdx = 0;
	if (adminListeners.size() > 0) {
	    SelectAccountMessage selectAccountMessage = new SelectAccountMessage(
		    accounts);
	    for (Layer1ApiAdminListener l : adminListeners) {
		l.onUserMessage(selectAccountMessage);
	    }
	    try {
		accountIdx = selectAccountMessage.get();
	    } catch (InterruptedException e) {
		Log.error("Account selection failed - using the first one", e);
	    }

	}
	accountCode = accounts[accountIdx].summary;
	socket.reqAccountUpdates(true, accountCode);
    }

    @Override
    public void receiveFA(int faDataType, String xml) {
    }

    @Override
    public void historicalData(int reqId, String date, double open,
	    double high, double low, double close, int volume, int count,
	    double WAP, boolean hasGaps) {
	Contract contract = contracts.get(reqId);
	if (contract == null) {
	    Log.debug("unknown contract: " + reqId);
	    return;
	}

	boolean isEnd = date.startsWith("finished");

	HistoricalBar bar = historicalBars.get(reqId);
	if (bar == null) {
	    // If the end marker comes before any bar, no message is sent.
	    if (isEnd) {
		return;
	    }
	    historicalBars.put(reqId, new HistoricalBar(date, open, high, low,
		    close));
	    return;
	}
	if (!isEnd) {
	    if (bar.time.compareTo(date) < 0) {
		historicalBars.put(reqId, new HistoricalBar(date, open, high,
			low,
			close));
	    }
	    return;
	}
	// Bars are kept even before the instrument exists, but at the end marker a missing instrument
	// means nothing is sent.
	InstrumentEntry instrumentEntry = (InstrumentEntry) instruments
		.get(contract.m_localSymbol);
	if (instrumentEntry == null) {
	    Log.debug("unknown instrument: " + reqId);
	    return;
	}
	int openTicks = (int) Math.round(bar.open / instrumentEntry.getInstrumentInfo().pips);
	int highTicks = (int) Math.round(bar.high / instrumentEntry.getInstrumentInfo().pips);
	int lowTicks = (int) Math.round(bar.low / instrumentEntry.getInstrumentInfo().pips);
	int closeTicks = (int) Math.round(bar.close
		/ instrumentEntry.getInstrumentInfo().pips);
	BarMessage message = new BarMessage(contract.m_localSymbol, openTicks,
		highTicks, lowTicks, closeTicks);
	for (Layer1ApiAdminListener l : adminListeners) {
	    l.onUserMessage(message);
	}
    }

    @Override
    public void scannerParameters(String xml) {
    }

    @Override
    public void scannerData(int reqId, int rank, ContractDetails contractDetails,
	    String distance, String benchmark, String projection,
	    String legsStr) {
    }

    @Override
    public void scannerDataEnd(int reqId) {
    }

    @Override
    public void realtimeBar(int reqId, long time, double open, double high,
	    double low, double close, long volume, double wap, int count) {
    }

    @Override
    public void currentTime(long time) {
    }


    @Override
    public void fundamentalData(int reqId, String data) {
    }

    @Override
    public void deltaNeutralValidation(int reqId, UnderComp underComp) {
    }

    @Override
    public void tickSnapshotEnd(int reqId) {
    }

    @Override
    public void marketDataType(int reqId, int marketDataType) {
    }

    @Override
    public void updateAccountValue(String key, String value, String currency,
	    String accountName) {
    }

    @Override
    public void updateAccountTime(String timeStamp) {
        }

    @Override
    public void accountDownloadEnd(String accountName) {
    }

    private int placeNewOrder(OrderSendParameters orderParams,
			      String clientId) {
	String symbol = resolveAlias(orderParams);
	AbstractLayer1Provider.InstrumentEntry instrumentEntry = instruments.get(symbol);
	Contract contract;
	if (instrumentEntry == null) {
	    contract = new Contract();
	    contract.m_symbol = symbol;
	    contract.m_primaryExch = "NYSE";
	    contract.m_exchange = "SMART";
	    contract.m_currency = "USD";
	    contract.m_secType = "STK";
	} else {
	    int requestId = symbolToRequestId.get(symbol);

	    contract = contracts.get(requestId);
	}
	if (orderParams.getClass() == SimpleOrderSendParameters.class) {
	    SimpleOrderSendParameters p = (SimpleOrderSendParameters) orderParams;
	    double stopPrice = p.stopPrice;
	    double limitPrice = p.limitPrice;
	    Order o = new Order();
	    o.m_action = p.isBuy ? "BUY" : "SELL";
	    o.m_totalQuantity = p.size;
	    // The order type follows from which prices are NaN: neither price gives MKT, only a limit
	    // gives LMT, only a stop gives STP, and both give STP LMT.
	    o.m_orderType = Double.isNaN(stopPrice) ? Double.isNaN(limitPrice) ? "MKT"
			    : "LMT"
			    : Double.isNaN(limitPrice) ? "STP" : "STP LMT";
	    o.m_lmtPrice = limitPrice;
	    o.m_auxPrice = stopPrice;
	    // The current nextOrderId is used and then incremented, so orders placed one after another
	    // get consecutive ids.
	    o.m_orderId = nextOrderId++;
	    o.m_tif = p.duration.toString();
	    o.m_outsideRth = true;
	    socket.placeOrder(o.m_orderId, contract, o);
	    // sendOrder passes a null clientId, so the one in the parameters is recorded for openOrder
	    // to attach.
	    if (clientId == null) {
		clientId = p.clientId;
	    }
	    clientIds.put(o.m_orderId, clientId);
	    return o.m_orderId;
	}
	return -1;
    }

    /**
     * SUBMITTED and PRESUBMITTED map to WORKING regardless of case. Other strings go through
     * valueOfLoose, DISCONNECTED is reported as REJECTED, and callers drop a null result.
     */
    private OrderStatus toOrderStatus(String status) {
	switch (status.toUpperCase()) {
	case "SUBMITTED":
	case "PRESUBMITTED":
	    return OrderStatus.WORKING;
	default:
	    OrderStatus orderStatus = OrderStatus.valueOfLoose(status);
	    if (orderStatus == OrderStatus.DISCONNECTED) {
		return OrderStatus.REJECTED;
	    }
	    return orderStatus;
	}
    }

    /**
     * This callback and the ones below it accept generic, EFP and option-computation ticks and the
     * open-order end marker, and ignore them.
     */
    @Override
    public void tickGeneric(int tickerId, int tickType, double value) {
        }

    @Override
    public void tickEFP(int tickerId, int tickType, double basisPoints,
	    String formattedBasisPoints, double impliedFuture, int holdDays,
	    String futureExpiry, double dividendImpact,
	    double dividendsToExpiry) {
        }

    @Override
    public void openOrderEnd() {
        }

    @Override
    public void tickOptionComputation(int tickerId, int field,
	    double impliedVol, double delta, double optPrice,
	    double pvDividend, double gamma, double vega, double theta,
	    double undPrice) {
    }

}

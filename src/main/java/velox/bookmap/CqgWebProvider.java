/*
 * Adapts a CQG trading session to the Layer1 provider interface: login builds a session for the
 * demo or live endpoint, wires its listener chain and connects, while subscribe, sendOrder and
 * updateOrder turn aliases into contract ids through the adapter's symbolToId and contracts tables
 * and pass requests to that session. Events coming back from the adapter (connect, disconnect,
 * warnings, instrument lookups, trades, yesterday bars) fan out to the admin and instrument
 * listeners kept by BaseProvider. The aliases map, filled by onInstrument, is read by subscribe
 * and resolveAlias to rename symbols. Login must run before subscribing or trading, because those
 * calls go through adapter.session, which login creates.
 */
package velox.bookmap;

import com.cqg.webapi.Proto;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.java_websocket.exceptions.WebsocketNotConnectedException;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.AccountInfo;
import velox.api.layer1.data.DisconnectionReason;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeaturesBuilder;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.LoginFailedReason;
import velox.api.layer1.data.OcoOrderSendParameters;
import velox.api.layer1.data.OrderCancelParameters;
import velox.api.layer1.data.OrderDuration;
import velox.api.layer1.data.OrderMoveParameters;
import velox.api.layer1.data.OrderMoveToMarketParameters;
import velox.api.layer1.data.OrderResizeParameters;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.OsoOrderSendParameters;
import velox.api.layer1.data.SimpleOrderSendParameters;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.data.SystemTextMessageType;
import velox.api.layer1.data.UserPasswordDemoLoginData;
import velox.api.layer1.messages.SelectAccountMessage;

public final class CqgWebProvider extends BaseProvider implements ApiEventListener {

    /**
     * Maps a requested symbol to its alternate name; it is filled only when onInstrument reports
     * needNameChange, and every lookup falls back to the key itself.
     */
    private final HashMap<String, String> aliases = new HashMap();
    private final CqgAdapter adapter;
    /**
     * Starts false and is set true by onDisconnect; nothing here sets it back, so every onConnect
     * after any disconnect reports a restored connection instead of a login.
     */
    private boolean reconnecting = false;

    public CqgWebProvider() {
        // The adapter gets this provider as its event listener, so its callbacks arrive in the on*
        // methods below.
        adapter = new CqgAdapter(this);
    }

    @Override
    public void subscribe(final SubscribeInfo info) {
        // The symbol goes through the alias map here and again inside resolveAlias at the next
        // step. For example, with aliases {A -> B}, a request for A subscribes B and looks up the
        // subscription under B.
        String returnedSymbol = this.aliases.getOrDefault(info.symbol, info.symbol);

        Log.debug("subscribe " + returnedSymbol + ", " + info.exchange + ", " + info.type);

        String alias = resolveAlias(returnedSymbol, info.exchange);
        SubscribedInstrument instr = this.subscriptions.get(alias);
        // An instrument that is already subscribed only triggers onInstrumentAlreadySubscribed. A
        // missing entry, or one left with subscribed false by unsubscribe, sends a new request to
        // the session.
        if (instr != null && instr.subscribed) {
            for (Layer1ApiInstrumentListener listener:this.instrumentListeners) {
                listener.onInstrumentAlreadySubscribed(returnedSymbol, info.exchange, info.type);
            }
        } else {
            adapter.session.subscribe(returnedSymbol);
        }
    }

    @Override
    public void unsubscribe(String alias) {
        // An unknown alias returns at once, and no listener hears about the removal.
        SubscribedInstrument instr = this.subscriptions.get(alias);
        if (instr == null) {
            return;
        } else {
            // The entry stays in subscriptions with subscribed false, so a later subscribe for the
            // same alias sends a fresh request.
            instr.subscribed = false;
            Integer contractId = adapter.symbolToId.get(alias);
            CqgAdapter.ContractState contract = adapter.contracts.get(contractId);
            // The session is told to unsubscribe, and the adapter's active set and contract flag
            // are cleared, only when the alias has a contract id.
            if (contractId != null) {
                adapter.session.unsubscribe(contractId.intValue());
                adapter.activeSubscriptions.remove(contractId);
                contract.subscribed = false;
            }
        }

        // Listeners hear about the removal even when no contract id was known for the alias.
        for(Layer1ApiInstrumentListener listener:this.instrumentListeners) {
            listener.onInstrumentRemoved(alias);
        }
    }

    @Override
    public void login(LoginData loginData) {
        // Only UserPasswordDemoLoginData is accepted; any other LoginData type fails this cast
        // with a ClassCastException.
        UserPasswordDemoLoginData up = (UserPasswordDemoLoginData)loginData;
        // The previous session is closed before it is replaced, so a second login drops the first
        // connection.
        if (adapter.session != null) {
            adapter.session.close();
        }
        // isDemo picks the demo or live endpoint; the user, password and kick flag go straight to
        // the session.
        adapter.session = new CqgTradeSession(up.isDemo ? URI.create("wss://demoapi.cqg.com/") : URI.create("wss://api.cqg.com:443/"), up.user, up.password, up.kick);
        CqgTradeSession session = adapter.session;
        // The chain is adapter <- session <- connection and its market, trade and information
        // dispatch lists. All of them are registered before connect() at the end, so callbacks
        // raised once the connection opens find their listeners in place.
        session.listeners.add(adapter);
        session.connection.connectionListeners.add(session);
        session.connection.dispatcher.marketDataListeners.add(session);
        session.connection.dispatcher.tradeListeners.add(session);
        session.connection.dispatcher.informationListeners.add(session);
        // The session's request and order tables are emptied before connecting, so order tracking
        // starts from an empty state.
        session.pendingRequests.clear();
        session.pendingOrders.clear();
        session.activeOrders.clear();
        session.connection.connect();
    }

    @Override
    public void close() {
        // The contract lookup tables are cleared first; after close, alias lookups in formatPrice,
        // sendOrder and updateOrder find no contract.
        adapter.symbolToId.clear();
        adapter.symbolRequests.clear();
        adapter.contracts.clear();
        // Closing a socket that never connected raises WebsocketNotConnectedException, which is
        // only logged; any other exception still propagates.
        try {
            if (adapter.session != null) {
                adapter.session.close();
            }
        } catch (WebsocketNotConnectedException e) {
            Log.warn("in CqgWebApiAdapter#fini", e);
        }
    }

    @Override
    protected String resolveAlias(String alias, String exchange) {
        // The exchange is ignored; only the alias map decides the name.
        return this.aliases.getOrDefault(alias, alias);
    }

    @Override
    protected boolean isNonZero(double d) {
        // Values within 1E-6 of zero count as zero; for example 5E-7 is treated as zero and 2E-6
        // is not.
        return Math.abs(d) > 1E-6D;
    }

    @Override
    public void onInstrument(String symbol, String exchange, String typeName, String currencyCode, String description, String altSymbol, String name, Double pip, Double contractSize, Boolean needNameChange) {
        // needNameChange is unboxed here, so it must not be null.
        if(needNameChange) {
            // The symbol is remembered under its alternate name, and the instrument is added under
            // altSymbol with the description "<altSymbol> - <name>".
            this.aliases.put(symbol, altSymbol);
            SymbolInfo symbolInfo = new SymbolInfo(symbol, description, null, pip, contractSize, currencyCode, altSymbol + " - " + name);
            addInstrument(altSymbol, symbolInfo);
        } else {
            // Without a name change, the lookup is reported to every instrument listener as not
            // found.
            Iterator iterator = this.instrumentListeners.iterator();

            while(iterator.hasNext()) {
                Layer1ApiInstrumentListener listener = (Layer1ApiInstrumentListener)iterator.next();
                listener.onInstrumentNotFound(symbol, exchange, typeName);
            }
        }

    }

    @Override
    public int getIndex(String accountsString) {
        // The comma-separated string becomes one AccountInfo per entry; "a,b" yields two accounts,
        // and index 0 is "a".
        AccountInfo[] accounts = Arrays.stream(accountsString.split(",")).map((s) -> {
            return new AccountInfo(s);
        }).toArray((length) -> {
            return new AccountInfo[length];
        });
        // With no admin listener, nobody is asked and the first account, index 0, is used.
        if (this.adminListeners.size() > 0) {
            SelectAccountMessage message = new SelectAccountMessage(accounts);
            Iterator iterator = this.adminListeners.iterator();

            while(iterator.hasNext()) {
                Layer1ApiAdminListener listener = (Layer1ApiAdminListener)iterator.next();
                listener.onUserMessage(message);
            }

            try {
                // The index chosen through the SelectAccountMessage is returned; if interrupted,
                // control falls through to return 0.
                return message.get();
            } catch (InterruptedException e) {
                Log.error("Account selection failed - using the first one", e);
            }
        }

        return 0;
    }

    @Override
    public void onConnect() {

        // The first connection reports a successful login; any connection after onDisconnect has
        // run reports a restored connection.
        for(Layer1ApiAdminListener listener : adminListeners) {
            if (this.reconnecting) {
                listener.onConnectionRestored();
            } else {
                listener.onLoginSuccessful();
            }
        }

    }

    @Override
    public void onDisconnect() {
        this.reconnecting = true;

        Layer1ApiAdminListener listener;

        // The for-loop's update clause runs onConnectionLost after each assignment in the body, so
        // each admin listener gets exactly one UNKNOWN notice with a null message.
        for(Iterator iterator = this.adminListeners.iterator(); iterator.hasNext(); listener.onConnectionLost(DisconnectionReason.UNKNOWN, null)) {
            listener = (Layer1ApiAdminListener)iterator.next();
        }

    }

    @Override
    public void on_trade(String symbol, double price, int size, int exchange_dest_id, int aggressor, String trade_id) {
        // Sizes below 1 are raised to 1, and the incoming aggressor is replaced by 0 before the
        // base class handles the trade.
        super.on_trade(symbol, price, Math.max(size, 1), exchange_dest_id, 0, trade_id);
    }

    @Override
    public void on_warn(String msg, boolean connectionDown) {
        // The CQG prefix is swapped for "Login failed.": "CQG Web API connection failed: bad
        // password" becomes "Login failed. bad password".
        if (msg.startsWith("CQG Web API connection failed:")) {
            msg = "Login failed." + msg.substring("CQG Web API connection failed:".length());
            Layer1ApiAdminListener listener;
            Iterator iterator;
            // If the connection is still up, the failure is reported with UNKNOWN reason and the
            // method returns. If it is down, the code below reports the kickable
            // simultaneous-connection reason instead.
            if (!connectionDown) {
                iterator = this.adminListeners.iterator();

                while(iterator.hasNext()) {
                    listener = (Layer1ApiAdminListener)iterator.next();
                    listener.onLoginFailed(LoginFailedReason.UNKNOWN, msg);
                }

                return;
            }

            iterator = this.adminListeners.iterator();

            while(iterator.hasNext()) {
                listener = (Layer1ApiAdminListener)iterator.next();
                listener.onLoginFailed(LoginFailedReason.SIMULTANEOUS_CONNECTION_KICKABLE, msg);
            }
        } else if (msg.startsWith("Please check your internet connection.") && connectionDown) {
            Iterator iterator = this.adminListeners.iterator();

            while(iterator.hasNext()) {
                Layer1ApiAdminListener listener = (Layer1ApiAdminListener)iterator.next();
                listener.onLoginFailed(LoginFailedReason.NO_INTERNET_CONNECTION, msg);
            }
        } else {
            // Every other warning is logged, and it is also shown to admin listeners as an
            // unclassified system message only when the connection is down.
            Log.warn("CqgWebProvider.on_warn: " + msg);
            if (connectionDown) {
                Iterator iterator = this.adminListeners.iterator();

                while(iterator.hasNext()) {
                    Layer1ApiAdminListener listener = (Layer1ApiAdminListener)iterator.next();
                    listener.onSystemTextMessage(msg, SystemTextMessageType.UNCLASSIFIED);
                }
            }
        }

    }

    @Override
    public String getSource() {
        return "CQG";
    }

    @Override
    public String formatPrice(String alias, double price) {
        // An alias with no contract state formats as an empty string.
        CqgAdapter.ContractState state = (CqgAdapter.ContractState)adapter.contracts.get(adapter.symbolToId.get(alias));
        if (state == null) {
            return "";
        } else {
            int displayFormat = state.displayPriceScale;
            // A scale of 0 to 15 means plain decimal output.
            if (displayFormat >= 0 && displayFormat <= 15) {
                // The loop stores the index of the last character that is not '0' in the tick size
                // printed to seven decimals. For a tick of 0.25, "0.2500000" ends its non-zero
                // text at index 3, so precision is max(displayFormat, 2).
                String s = String.format(Locale.US, "%.7f", new Object[]{state.tickSize});
                int trailingZeroesNum = 0;

                for(int i = 0; i < s.length(); ++i) {
                    if (s.charAt(i) != '0') {
                        trailingZeroesNum = i;
                    }
                }

                int precision = Math.max(displayFormat, trailingZeroesNum - 1);
                return String.format(Locale.US, "%." + precision + "f", new Object[]{price});
            } else if (101 <= displayFormat && displayFormat <= 110) {
                // binary fractions: 1/2 up to 1/1024
                return CqgAdapter.formatPrice(price, (int)Math.pow(2.0D, (double)(displayFormat - 100)), 1);
            } else {
                // fractions of 32nds and 64ths with sub-fractions
                switch(displayFormat) {
                    // Codes 201 to 205 choose 32nds or 64ths, with sub-fractions of 2, 4 or 8.
                    case 201:
                        return CqgAdapter.formatPrice(price, 32, 2);
                    case 202:
                        return CqgAdapter.formatPrice(price, 32, 4);
                    case 203:
                        return CqgAdapter.formatPrice(price, 32, 8);
                    case 204:
                        return CqgAdapter.formatPrice(price, 64, 2);
                    case 205:
                        return CqgAdapter.formatPrice(price, 64, 4);
                    // Any other code, such as 16 to 100, 111 to 200, above 205 or negative,
                    // throws.
                    default:
                        throw new RuntimeException("Unknown price format alias=" + alias + " price=" + price);
                }
            }
        }
    }

    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        // Exchange and type are declared unused for subscription, which matches subscribe sending
        // only the symbol to the session.
        Layer1ApiProviderSupportedFeaturesBuilder builder = new Layer1ApiProviderSupportedFeaturesBuilder();

        builder.setTrading(true);
        builder.setOco(true);
        builder.setOso(true);
        builder.setBrackets(true);
        // IOC is advertised here, and sendOrder sends it to CQG under the name FAK.
        builder.setSupportedOrderDurations(Arrays.asList(OrderDuration.DAY, OrderDuration.GTC, OrderDuration.FOK, OrderDuration.IOC));
        builder.setSupportedStopOrders(Arrays.asList(OrderType.MKT, OrderType.LMT));
        builder.setConvertOrderToMkt(true);
        builder.setBalanceSupported(true);
        builder.setExchangeUsedForSubscription(false);
        builder.setTypeUsedForSubscription(false);
        return builder.build();
    }

    @Override
    public void sendOrder(OrderSendParameters orderSendParameters) {
        // An order needs an existing subscription entry for its alias, otherwise
        // VeloxRuntimeException is thrown.
        String alias = extractAlias(orderSendParameters);
        SubscribedInstrument instrumentSubscription = this.subscriptions.get(alias);
        if (instrumentSubscription == null) {
            throw new VeloxRuntimeException("You should subscribe to instrument data before you can send orders.");
        } else {
            // The contract is found from the subscription's symbol, run through resolveAlias,
            // rather than from the order's alias directly.
            String resolvedAlias = this.resolveAlias(instrumentSubscription.info.symbol, instrumentSubscription.info.exchange);
            // The exact class is compared, so a subclass of SimpleOrderSendParameters goes to the
            // else branch, where it is ignored unless it is OSO or OCO.
            if (orderSendParameters.getClass() == SimpleOrderSendParameters.class) {
                SimpleOrderSendParameters orderSendParams = (SimpleOrderSendParameters) orderSendParameters;
                double stopPrice = orderSendParams.stopPrice;
                double limitPrice = orderSendParams.limitPrice;
                OrderDuration duration = orderSendParams.duration;
                int stopLossOffset = orderSendParams.stopLossOffset;
                int takeProfitOffset = orderSendParams.takeProfitOffset;
                String takeProfitClientId = orderSendParams.takeProfitClientId;
                String stopLossClientId = orderSendParams.stopLossClientId;

                String durationStr = formatDuration(duration);
                // With no bracket offsets a single order is sent; an alias without a contract id
                // sends nothing and raises no error.
                if (takeProfitOffset == 0 && stopLossOffset == 0) {
                    if (this.adapter.symbolToId.containsKey(resolvedAlias)) {
                        int contractId = this.adapter.symbolToId.get(resolvedAlias);
                        CqgAdapter.ContractState contract = this.adapter.contracts.get(contractId);

                        // Proto.Order.Duration.valueOf looks up the enum constant by name, so IOC
                        // is renamed FAK. Any formatDuration result without a matching constant
                        // throws IllegalArgumentException.
                        if (durationStr.equals(OrderDuration.IOC.name())) {
                            durationStr = "FAK";
                        }

                        Proto.Order.Builder order = this.adapter.buildOrder(contractId, orderSendParams.size, orderSendParams.isBuy, limitPrice, stopPrice, contract, Proto.Order.Duration.valueOf(durationStr));
                        // The CQG client order id is mapped to the caller's clientId, and it is
                        // added to sentClOrderIds before the request goes out.
                        this.adapter.clOrderIdToTag.put(order.getClOrderId(), orderSendParams.clientId);

                        CqgTradeSession session = this.adapter.session;
                        session.sentClOrderIds.add(order.getClOrderId());
                        session.connection.sendOrderRequest(Proto.OrderRequest.newBuilder().setNewOrder(Proto.NewOrder.newBuilder().setOrder(order)));
                    }
                } else {
                    // In the bracket path, resolvedAlias must already have a contract id, because
                    // the lookup result is unboxed without a check.
                    int sign = orderSendParams.isBuy ? 1 : -1;
                    int contractId = this.adapter.symbolToId.get(resolvedAlias);
                    CqgAdapter.ContractState contract = this.adapter.contracts.get(contractId);

                    int size = sign * orderSendParams.size;

                    if (durationStr.equals(OrderDuration.IOC.name())) {
                        durationStr = "FAK";
                    }

                    Proto.Order.Duration duration2 = Proto.Order.Duration.valueOf(durationStr);
                    boolean isBuy = size > 0;
                    Proto.Order.Builder bConfirmationOrder;
                    Proto.Order.Builder bakeProfitOrder;
                    Proto.Order.Builder bstopLossOrder;
                    Proto.Order.Builder b;
                    int price;

                    // The reference price for the offsets starts at the last trade. A limit price
                    // overrides it, and a stop price overrides both, so with a limit and a stop
                    // set, the stop is used.
                    price = contract.lastTrade.getPrice();
                    if (!Double.isNaN(limitPrice)) {
                        price = contract.toPrice(limitPrice);
                    }
                    if (!Double.isNaN(stopPrice)) {
                        price = contract.toPrice(stopPrice);
                    }

                    // For a buy, take profit lies fromTicks(takeProfitOffset) above the reference
                    // and stop loss fromTicks(stopLossOffset) below it; for a sell the signs swap.
                    int takeProfitPrice = isBuy ? (price + contract.fromTicks(takeProfitOffset)) : (price - contract.fromTicks(takeProfitOffset));
                    int stopLossPrice = isBuy ? (price - contract.fromTicks(stopLossOffset)) : (price + contract.fromTicks(stopLossOffset));

                    b = this.adapter.buildOrder(contractId, Math.abs(size), isBuy, limitPrice, stopPrice, contract, duration2);

                    String clOrderId = b.getClOrderId();
                    // The entry's generated id gets a "b|" prefix, and this prefixed id is the one
                    // tagged and recorded as sent.
                    b.setClOrderId("b|" + clOrderId);
                    bConfirmationOrder = b;
                    // Both children take the opposite side. Take profit is built with limit 0.0
                    // and stop NaN, then gets its limit set; stop loss is built with limit NaN and
                    // stop 0.0, then gets its stop set.
                    bakeProfitOrder = this.adapter.buildOrder(contractId, Math.abs(size), !isBuy, 0.0D, Double.NaN, contract, duration2).setLimitPrice(takeProfitPrice);
                    bstopLossOrder = this.adapter.buildOrder(contractId, Math.abs(size), !isBuy, Double.NaN, 0.0D, contract, duration2).setStopPrice(stopLossPrice);

                    // Tags are stored for all three orders, including a child that is not sent
                    // because its offset is zero.
                    this.adapter.clOrderIdToTag.put(bConfirmationOrder.getClOrderId(), orderSendParams.clientId);
                    this.adapter.clOrderIdToTag.put(bakeProfitOrder.getClOrderId(), takeProfitClientId);
                    this.adapter.clOrderIdToTag.put(bstopLossOrder.getClOrderId(), stopLossClientId);

                    CqgTradeSession session = this.adapter.session;
                    // A zero offset drops that child from the request.
                    Proto.Order.Builder stopLossOrder = stopLossOffset == 0 ? null : bstopLossOrder;
                    Proto.Order.Builder takeProfitOrder = takeProfitOffset == 0 ? null : bakeProfitOrder;

                    // type 1: the parent order triggers the entries placed after it
                    Proto.CompoundOrder.Builder compoundOrder = Proto.CompoundOrder.newBuilder()
                            .setClCompoundId(UUID.randomUUID().toString()).setType(1)
                            .addCompoundOrderEntry(Proto.CompoundOrderEntry.newBuilder().setOrder(bConfirmationOrder));
                    // With both children they form a nested group; with only one, it is added
                    // straight after the entry.
                    if (takeProfitOrder != null && stopLossOrder != null) {
                        // type 2: filling one of the protective orders cancels the other
                        Proto.CompoundOrder.Builder protectiveOrders = Proto.CompoundOrder.newBuilder()
                                .setClCompoundId(UUID.randomUUID().toString()).setType(2)
                                .addCompoundOrderEntry(Proto.CompoundOrderEntry.newBuilder().setOrder(takeProfitOrder))
                                .addCompoundOrderEntry(Proto.CompoundOrderEntry.newBuilder().setOrder(stopLossOrder));
                        compoundOrder.addCompoundOrderEntry(Proto.CompoundOrderEntry.newBuilder().setCompoundOrder(protectiveOrders));
                    } else if (takeProfitOrder != null) {
                        compoundOrder.addCompoundOrderEntry(Proto.CompoundOrderEntry.newBuilder().setOrder(takeProfitOrder));
                    } else if (stopLossOrder != null) {
                        compoundOrder.addCompoundOrderEntry(Proto.CompoundOrderEntry.newBuilder().setOrder(stopLossOrder));
                    }

                    Proto.NewCompoundOrder.Builder newCompoundOrder = Proto.NewCompoundOrder.newBuilder()
                            .setPartialFillsHandling(true).setCompoundOrder(compoundOrder);
                    Proto.OrderRequest.Builder request = Proto.OrderRequest.newBuilder().setNewCompoundOrder(newCompoundOrder);
                    // Only the ids of orders actually in the request are recorded as sent.
                    session.sentClOrderIds.add(bConfirmationOrder.getClOrderId());
                    if (takeProfitOrder != null) {
                        session.sentClOrderIds.add(takeProfitOrder.getClOrderId());
                    }
                    if (stopLossOrder != null) {
                        session.sentClOrderIds.add(stopLossOrder.getClOrderId());
                    }
                    session.connection.sendOrderRequest(request);
                    return;
                }
            } else {
                List<SimpleOrderSendParameters> ordersParams;
                // Any other parameter class is ignored without error.
                if (orderSendParameters.getClass() != OsoOrderSendParameters.class && orderSendParameters.getClass() != OcoOrderSendParameters.class) {
                    return;
                }

                if (orderSendParameters.getClass() == OsoOrderSendParameters.class) {
                    ordersParams = ((OsoOrderSendParameters)orderSendParameters).orders;
                } else {
                    ordersParams = ((OcoOrderSendParameters)orderSendParameters).orders;
                }

                ordersParams.stream().mapToInt((orderParams) -> {
                    return orderParams.trailingStep;
                }).toArray();
                ordersParams.stream().mapToInt((orderParams) -> {
                    return orderParams.takeProfitOffset;
                }).toArray();
                ordersParams.stream().mapToInt((orderParams) -> {
                    return orderParams.stopLossOffset;
                }).toArray();
                ordersParams.stream().map((orderParams) -> {
                    return orderParams.takeProfitClientId;
                }).toArray((length) -> {
                    return new String[length];
                });
                ordersParams.stream().map((orderParams) -> {
                    return orderParams.stopLossClientId;
                }).toArray((length) -> {
                    return new String[length];
                });
                ordersParams.stream().mapToInt((orderParams) -> {
                    return orderParams.stopLossTrailingStep;
                }).toArray();

                // The arrays are parallel, with index i describing ordersParams.get(i); every
                // order uses the same resolvedAlias, and the group kind is "oso" or "oco" by
                // class.
                this.adapter.placeCompoundOrders(orderSendParameters.getClass() == OsoOrderSendParameters.class ? "oso" : "oco", (String[])ordersParams.stream().map((orderParams) -> {
                    return resolvedAlias;
                }).toArray((length) -> {
                    return new String[length];
                }), (String[])ordersParams.stream().map((orderParams) -> {
                    return orderParams.clientId;
                }).toArray((length) -> {
                    return new String[length];
                }), PrimitiveArrays.toBooleanArray((Boolean[])ordersParams.stream().map((orderParams) -> {
                    return orderParams.isBuy;
                }).toArray((length) -> {
                    return new Boolean[length];
                })), ordersParams.stream().mapToDouble((orderParams) -> {
                    return orderParams.limitPrice;
                }).toArray(), ordersParams.stream().mapToDouble((orderParams) -> {
                    return orderParams.stopPrice;
                }).toArray(), ordersParams.stream().mapToInt((orderParams) -> {
                    return orderParams.size;
                }).toArray(), (String[])ordersParams.stream().map((orderParams) -> {
                    return this.formatDuration(orderParams.duration);
                }).toArray((length) -> {
                    return new String[length];
                }));
            }

        }
    }

    @Override
    public void updateOrder(OrderUpdateParameters orderUpdateParameters) {
        String orderId = orderUpdateParameters.orderId;
        // The order id must have an entry in orderBuilders; its alias picks the contract for every
        // update kind.
        String alias = orderBuilders.get(orderUpdateParameters.orderId).getInstrumentAlias();
        if (orderUpdateParameters.getClass() == OrderCancelParameters.class) {
            if (adapter.symbolToId.containsKey(alias)) {
                int contractId = adapter.symbolToId.get(alias);
                CqgTradeSession session = adapter.session;
                Proto.OrderStatus status = session.activeOrders.get(orderId);
                // An order that is not active, or that belongs to another contract, is reported to
                // every session listener as not found, with the contract id.
                if (status == null || status.getOrder().getContractId() != contractId) {
                    for (TradeSessionListener listener : session.listeners) {
                        listener.onOrderNotFound(contractId);
                    }
                    return;
                }
                // Linked orders are cancelled before the order itself.
                session.cancelLinkedOrders(status);
                session.cancelOrder(status, false);
            }
        } else if (orderUpdateParameters.getClass() == OrderMoveParameters.class) {
            OrderMoveParameters orderMoveParameters = (OrderMoveParameters) orderUpdateParameters;
            if (adapter.symbolToId.containsKey(alias)) {
                int contractId = adapter.symbolToId.get(alias);
                CqgAdapter.ContractState contract = adapter.contracts.get(contractId);
                // The stop and limit prices are both converted through toPrice before the modify
                // request.
                adapter.session.modifyOrder(contractId, orderId, contract.toPrice(orderMoveParameters.stopPrice), contract.toPrice(orderMoveParameters.limitPrice));
            }
        } else if (orderUpdateParameters.getClass() == OrderMoveToMarketParameters.class) {
            OrderMoveToMarketParameters orderMoveToMarketParameters = (OrderMoveToMarketParameters) orderUpdateParameters;
            // Unlike cancel and move, this branch assumes the alias has a contract id.
            int contractId = adapter.symbolToId.get(alias);
            CqgAdapter.ContractState contract = adapter.contracts.get(contractId);
            CqgTradeSession session = adapter.session;
            Proto.OrderStatus status = session.activeOrders.get(orderId);
            if (status != null) {
                // Side 1 is treated as a buy, which tracks the best ask; a sell tracks the best
                // bid. The offset is negated for sells, so it pushes a buy up and a sell down.
                boolean isBuy = status.getOrder().getSide() == 1;
                int orderContractId = status.getOrder().getContractId();
                int marketPrice = isBuy ? contract.bestAsk.getPrice() : contract.bestBid.getPrice();
                int offset = isBuy ? orderMoveToMarketParameters.offset : -orderMoveToMarketParameters.offset;
                // The market price goes through toPrice, the offset is added in those units, and
                // fromTicks turns the sum back into an order price.
                int newPrice = contract.fromTicks(contract.toPrice(marketPrice) + offset);
                ArrayList<String> linkedOrderIds = CompoundOrderUtils.getChildOrderIds(status);
                // linked orders keep their distance to the moved order
                int priceShift = newPrice - status.getOrder().getLimitPrice();
                for (String linkedOrderId : linkedOrderIds) {
                    // Linked orders are looked up in knownOrders, not activeOrders, and are
                    // modified by chain order id.
                    Proto.OrderStatus linkedStatus = session.knownOrders.get(linkedOrderId);
                    session.modifyOrder(orderContractId, linkedStatus.getChainOrderId(), linkedStatus.getOrder().getStopPrice() + priceShift,
                            linkedStatus.getOrder().getLimitPrice() + priceShift);
                }
                // The moved order keeps its stop price, and only its limit changes; the linked
                // orders are modified first.
                session.modifyOrderPrice(orderContractId, status.getChainOrderId(), status.getOrder().getStopPrice(), newPrice, false);
                return;
            }
            // An order that is not active is only logged; nothing is sent.
            Log.error("Order with orderId=" + orderId + " not found");
        } else if (orderUpdateParameters.getClass() == OrderResizeParameters.class) {
            OrderResizeParameters orderResizeParameters = (OrderResizeParameters)orderUpdateParameters;
            int contractId = adapter.symbolToId.get(alias);
            // Resizing assumes the alias has a contract id and passes the new size straight to the
            // session.
            adapter.session.resizeOrder(contractId, orderId, orderResizeParameters.size, true, false);
        }

    }

    @Override
    public void onProviderEvent(YesterdayBar yesterdayBar) {
        // The yesterday bar is forwarded unchanged as a user message to every admin listener.
        Iterator iterator = this.adminListeners.iterator();

        while(iterator.hasNext()) {
            Layer1ApiAdminListener listener = (Layer1ApiAdminListener)iterator.next();
            listener.onUserMessage(yesterdayBar);

        }
    }

}

/*
 * Bridges an ApiClient connection and a list of ProtoEventListener objects. Public methods build
 * and send new, compound, modify and cancel order requests. The listener callbacks receive
 * session, market data, trading and report events, update local caches and forward the events to
 * the listeners. Order updates flow through onOrderStatus into chainOrders (the latest status per
 * chain order id) and ordersById (working orders), and these drive ack, fill and reject
 * notifications, position recalculation and per-contract working-order counts. Each contract's
 * market data level is recomputed when its subscription, working-order count or position changes,
 * and a request goes out only when that level differs from the last one sent.
 */
package velox.bookmap;

import com.cqg.webapi.Proto;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.java_websocket.exceptions.WebsocketNotConnectedException;

import velox.api.layer1.common.Log;

/**
 * Registers itself as session, market data, trading and report listener in start and removes
 * itself in close; each callback it receives is relayed to the ProtoEventListener objects added
 * through addListener.
 */
public final class OrderManager
        implements TradingListener, MarketDataListener, SessionListener, ReportListener {

    /**
     * Every request in this class goes through this client, and every event comes back through the
     * listener methods below.
     */
    private final ApiClient connection;
    /**
     * Copied into every order, modify and cancel request and used to filter balances and
     * positions; it stays 0 until setAccountId is called.
     */
    private int accountId;
    private final LinkedList<ProtoEventListener> listeners = new LinkedList<>();
    /**
     * Maps an account id to the id and name of its brokerage; filled by onAccounts and read by
     * onCurrencyRates and getBrokerage.
     */
    private HashMap<Integer, CodedMessage> brokerages = new HashMap<>();

    /**
     * Contracts resolved through requestSymbol and not yet unsubscribed. These get the deepest
     * market data level, and they are the only contracts whose ack, fill, reject and cancel events
     * reach listeners.
     */
    private final HashSet<Integer> subscribedContracts = new HashSet<>();

    /**
     * Latest metadata per contract id; onTimeSync either replays it to listeners or clears it.
     */
    private final HashMap<Integer, Proto.ContractMetadata> contractMetadata = new HashMap<>();
    /**
     * Orders first seen as WORKING, keyed by chain order id and holding their latest enriched
     * status; the source for cancelOrder, working sizes and getOrdersForContract.
     */
    private final HashMap<String, Proto.OrderStatus> ordersById = new HashMap<>();
    /**
     * Order type first seen for each chain order id; putIfAbsent keeps later updates from
     * replacing it.
     */
    private final HashMap<String, Proto.Order.OrderType> orderTypes = new HashMap<>();
    /**
     * Latest enriched status of every chain order seen, finished ones included; entries are not
     * removed in this class, so modify requests and updates without an order body can still look
     * orders up.
     */
    private final HashMap<String, Proto.OrderStatus> chainOrders = new HashMap<>();
    // To count only actually "sent by me" rejects
    private final HashSet<String> sentClOrderIds = new HashSet<>();
    /**
     * Merged position per contract for the current account, with zero-quantity open positions
     * stripped after each update.
     */
    private final HashMap<Integer, Proto.PositionStatus> positions = new HashMap<>();

    // Levels: For contrats that we have position open OR contracts we trade OR all other
    private final HashMap<Integer, Proto.MarketDataSubscription.Level> marketDataLevels = new HashMap<>();
    /**
     * Contracts whose last recalculated quantity was non-zero; entering or leaving this set
     * triggers a market data level update.
     */
    private final HashSet<Integer> contractsWithPosition = new HashSet<>();
    /**
     * Number of working orders per contract, kept by updateSubscription; a key is removed when its
     * count reaches zero.
     */
    private final HashMap<Integer, Integer> subscriberCounts = new HashMap<>();

    /**
     * Set to the utcTime of the last time sync and subtracted from the history start times in
     * updateMarketDataLevel.
     */
    private long serverTimeOffset = 0L;

    private final FillOffsetTracker fillOffsets = new FillOffsetTracker();
    /**
     * Chain order ids of peers to cancel once they turn WORKING; queued when a peer is rejected
     * before they are known in ordersById.
     */
    private final HashSet<String> postponedCancels = new HashSet<>();
    /**
     * Statement date of the current account's last balance; open positions with a later statement
     * date count as today's quantity.
     */
    private long statementDate;

    /**
     * Only creates the client; nothing is registered or connected until start.
     */
    public OrderManager(URI connectionUri, String user, String pass,
                        boolean verbose) {
        this.connection = new ApiClient(connectionUri, user, pass, verbose);
    }

    /**
     * Registers this object on the client before connect, so events of the new session reach it,
     * and clears caches left from an earlier session.
     */
    public void start() {
        connection.addSessionListener(this);
        connection.addMarketDataListener(this);
        connection.addTradingListener(this);
        connection.addReportListener(this);

        subscribedContracts.clear();
        positions.clear();
        ordersById.clear();

        connection.connect();
    }

    /**
     * Asynchronous: the answer arrives in onSymbolResolved or onSymbolResolutionError.
     */
    public void requestSymbol(String symbol) {
        connection.requestSymbolResolution(symbol);
    }

    /**
     * Does nothing for a contract that was not subscribed. Removal only lowers the level, so the
     * contract can stay at a lower level while it has working orders or a position.
     */
    public void unsubscribeContract(int contractId) {
        if (subscribedContracts.remove(contractId)) {
            try {
                updateMarketDataLevel(contractId);
            } catch (WebsocketNotConnectedException e) {
                // The contract has already been removed from subscribedContracts, so only the
                // level request is lost when the socket is down.
                Log.error("Error while unsubscribing (unsubscribing without internet connection?)", e);
            }
        }
    }

    /**
     * Must come before orders are created, because newOrderBuilder copies accountId into each
     * order; it also subscribes to trade updates for that account.
     */
    public void setAccountId(int accountId) {
        this.accountId = accountId;
        connection.subscribeTrades(this.accountId);
    }

    /**
     * Returns a builder rather than sending, so the caller can adjust it before placeOrder or a
     * group method; the duration passed here replaces the GTC default set in newOrderBuilder.
     */
    public Proto.Order.Builder createLimitOrder(int contractId, boolean isBuy, int limitPrice, int qty,
                                                Proto.Order.Duration duration) {
        return
                newOrderBuilder(contractId, isBuy, qty)
                        .setOrderType(2)
                        .setLimitPrice(limitPrice)
                        .setDuration(duration.getNumber());
    }

    /**
     * Sets both a limit and a stop price, while createLimitOrder and createStopOrder each set only
     * one.
     */
    public Proto.Order.Builder createStopLimitOrder(int contractId, boolean isBuy, int limitPrice, int stopPrice,
                                                    int qty, Proto.Order.Duration duration) {
        return newOrderBuilder(contractId, isBuy, qty)
                .setOrderType(4)
                .setLimitPrice(limitPrice)
                .setStopPrice(stopPrice)
                .setDuration(duration.getNumber());
    }

    public Proto.Order.Builder createStopOrder(int contractId, boolean isBuy, int stopPrice, int qty, Proto.Order.Duration duration) {
        return newOrderBuilder(contractId, isBuy, qty)
                .setOrderType(3)
                .setStopPrice(stopPrice)
                .setDuration(duration.getNumber());
    }

    /**
     * No price is set, so getPriceOrLimit reports Integer.MIN_VALUE for such an order.
     */
    public Proto.Order.Builder createMarketOrder(int contractId, boolean isBuy, int qty, Proto.Order.Duration duration) {
        return newOrderBuilder(contractId, isBuy, qty)
                .setOrderType(1)
                .setDuration(duration.getNumber());
    }

    /**
     * The client order id is recorded before sending, so a later REJECTED status for it is
     * reported by notifyRejected.
     */
    public void placeOrder(Proto.Order.Builder order) {
        sentClOrderIds.add(order.getClOrderId());
        connection.sendOrderRequest(
                Proto.OrderRequest.newBuilder().setNewOrder(Proto.NewOrder.newBuilder().setOrder(order)));
    }

    /**
     * Sends one compound request with the parent order first. When both are given, take-profit and
     * stop-loss follow in a nested group in that order; when only one is given, it is added
     * directly; with neither, only the parent goes out. Each compound level gets its own random
     * id.
     */
    public void placeBracketOrder(Proto.Order.Builder parentOrder, Proto.Order.Builder tpOrder, Proto.Order.Builder slOrder) {
        Proto.CompoundOrder.Builder payload = Proto.CompoundOrder.newBuilder()
                .setClCompoundId(UUID.randomUUID().toString())
                .setType(1)

                .addCompoundOrderEntry(Proto.CompoundOrderEntry.newBuilder().setOrder(parentOrder));
        if (slOrder != null && tpOrder != null) {
            Proto.CompoundOrder.Builder ocaGroup = Proto.CompoundOrder.newBuilder()
                    .setClCompoundId(UUID.randomUUID().toString())
                    .setType(2)
                    .addCompoundOrderEntry(Proto.CompoundOrderEntry.newBuilder().setOrder(tpOrder))
                    .addCompoundOrderEntry(Proto.CompoundOrderEntry.newBuilder().setOrder(slOrder));

            payload.addCompoundOrderEntry(Proto.CompoundOrderEntry.newBuilder().setCompoundOrder(ocaGroup));
        } else if (slOrder != null) {
            payload.addCompoundOrderEntry(Proto.CompoundOrderEntry.newBuilder().setOrder(slOrder));
        } else if (tpOrder != null) {
            payload.addCompoundOrderEntry(Proto.CompoundOrderEntry.newBuilder().setOrder(tpOrder));
        }

        Proto.NewCompoundOrder.Builder compoundBuilder = Proto.NewCompoundOrder.newBuilder()
                .setPartialFillsHandling(true)
                .setCompoundOrder(payload);
        Proto.OrderRequest.Builder compoundRequest = Proto.OrderRequest.newBuilder()
                .setNewCompoundOrder(compoundBuilder);

        // All client order ids, the parent's included, are recorded, so a reject of any of them is
        // reported.
        sentClOrderIds.add(parentOrder.getClOrderId());
        if (slOrder != null) {
            sentClOrderIds.add(slOrder.getClOrderId());
        }
        if (tpOrder != null) {
            sentClOrderIds.add(tpOrder.getClOrderId());
        }

        connection.sendOrderRequest(compoundRequest);
    }

    /**
     * Puts every order into one flat compound group of type 2 and records each client order id; an
     * empty array sends a group with no entries.
     */
    public void placeOcoGroup(Proto.Order.Builder[] orders) {
        Proto.CompoundOrder.Builder payload = Proto.CompoundOrder.newBuilder()
                .setClCompoundId(UUID.randomUUID().toString())
                .setType(2);

        for (int i = 0; i < orders.length; i++) {
            payload.addCompoundOrderEntry(Proto.CompoundOrderEntry.newBuilder().setOrder(orders[i]));
            sentClOrderIds.add(orders[i].getClOrderId());
        }

        Proto.NewCompoundOrder.Builder compoundBuilder = Proto.NewCompoundOrder.newBuilder()
                .setPartialFillsHandling(true)
                .setCompoundOrder(payload);
        Proto.OrderRequest.Builder compoundRequest = Proto.OrderRequest.newBuilder()
                .setNewCompoundOrder(compoundBuilder);

        connection.sendOrderRequest(compoundRequest);
    }

    /**
     * Same as placeOcoGroup except for the compound type value 1.
     */
    public void placeBracketGroup(Proto.Order.Builder[] orders) {
        Proto.CompoundOrder.Builder payload = Proto.CompoundOrder.newBuilder()
                .setClCompoundId(UUID.randomUUID().toString())
                .setType(1);

        for (int i = 0; i < orders.length; i++) {
            payload.addCompoundOrderEntry(Proto.CompoundOrderEntry.newBuilder().setOrder(orders[i]));
            sentClOrderIds.add(orders[i].getClOrderId());
        }

        Proto.NewCompoundOrder.Builder compoundBuilder = Proto.NewCompoundOrder.newBuilder()
                .setPartialFillsHandling(true)
                .setCompoundOrder(payload);
        Proto.OrderRequest.Builder compoundRequest = Proto.OrderRequest.newBuilder()
                .setNewCompoundOrder(compoundBuilder);

        connection.sendOrderRequest(compoundRequest);
    }

    /**
     * Moves a working order relative to the market. A buy starts from the bid and moves up by
     * ticks; a sell starts from the ask and moves down. Example: a buy with the bid at 100 ticks
     * and ticks = 2 gives 102 ticks, converted back to a scaled price. Children are shifted first,
     * then the order itself is modified with applyToChildren false, so no fill offset is recorded
     * for it.
     */
    void moveOrderToLevel(String orderId, CqgWebApiAdapter.ContractState contractState, int ticks) {
        final Proto.OrderStatus status = ordersById.get(orderId);
        // Only orders in ordersById can be moved.
        if (status == null) {
            Log.error("Order with orderId=" + orderId + " not found");
            return;
        }

        final boolean isBuy = status.getOrder().getSide() == Proto.Order.Side.BUY_VALUE;
        final int contractId = status.getOrder().getContractId();
        final int marketPrice = isBuy ? contractState.getBidPrice() : contractState.getAskPrice();
        int nPricePoints = isBuy ? ticks : -ticks;
        int newPrice = contractState.ticksToScaled(contractState.scaledToTicks(marketPrice) + nPricePoints);
        ArrayList<String> orderIds = CompoundOrderUtils.getChildOrderIds(status);

        // Children keep their distance to the parent. Example: with a limit of 500 and a new price
        // of 510, each child's stop and limit both rise by 10.
        int priceDelta = newPrice - status.getOrder().getLimitPrice();
        for (String id: orderIds) {
            Proto.OrderStatus tpOrStatus = chainOrders.get(id);
            modifyOrderPrices(contractId, tpOrStatus.getChainOrderId(),
                    tpOrStatus.getOrder().getStopPrice() + priceDelta,
                    tpOrStatus.getOrder().getLimitPrice() + priceDelta);
        }

        modifyOrderPricesAndChildren(contractId, status.getChainOrderId(), status.getOrder().getStopPrice(),
                newPrice, false);
    }

    /**
     * Moves an order so that its stop price, or its limit price when it has no stop, equals
     * referencePrice, and shifts the other price by the same delta. Example: stop 100, limit 98
     * and referencePrice 104 give delta 4 and new prices 104 and 102.
     */
    public void shiftOrder(int contractId, String orderId, int referencePrice) {
        Proto.OrderStatus status = chainOrders.get(orderId);
        // An unknown id and a contract mismatch are both reported to listeners as failures.
        if (status == null || status.getOrder().getContractId() != contractId) {
            for (ProtoEventListener listener : listeners) {
                listener.onRequestFailed(contractId, orderId, "Order not found in working orders list.");
            }
            return;
        }

        Proto.Order order = status.getOrder();
        int oldPrice = order.hasStopPrice() ? order.getStopPrice() : order.getLimitPrice();
        int delta = referencePrice - oldPrice;
        modifyOrderPrices(contractId, orderId, order.getStopPrice() + delta, order.getLimitPrice() + delta);
    }

    /**
     * Entry point that also records a fill offset for orders whose id prefix contains 'b'; see
     * modifyOrderPricesAndChildren.
     */
    public void modifyOrderPrices(int contractId, String orderId, int stopPrice, int limitPrice) {
        modifyOrderPricesAndChildren(contractId, orderId, stopPrice, limitPrice, true);
    }

    /**
     * Sends a modify request with new prices. Only prices the order already has are sent, so a
     * limit passed for a pure stop order is dropped. The new client order id keeps the part of the
     * old one before '|', so that prefix survives each modify.
     */
    public void modifyOrderPricesAndChildren(int contractId, String orderId, int stopPrice, int limitPrice, boolean applyToChildren) {
        Proto.OrderStatus status = chainOrders.get(orderId);
        if (status == null || status.getOrder().getContractId() != contractId) {
            for (ProtoEventListener listener : listeners) {
                listener.onRequestFailed(contractId, orderId, "Order not found in working orders list.");
            }
            return;
        }

        Proto.Order order = status.getOrder();
        // The change is measured on the stop price when there is one, otherwise on the limit
        // price; e.g. a stop moved from 100 to 103 gives priceDiff 3.
        int priceDiff = order.hasStopPrice() ? stopPrice - order.getStopPrice() : limitPrice - order.getLimitPrice();
        String clOrderId = extractParentId(order);
        // Example: the old id 'b1|x' gives the prefix 'b1|' and the new id 'b1|<uuid>'; an id
        // without '|' gives just a new uuid.
        clOrderId = clOrderId == null ? "" : clOrderId + "|";
        final String newClOrderId = clOrderId + UUID.randomUUID().toString();
        // When the prefix contains 'b', the price change is stored under the new client order id.
        // applyFillOffset then moves the children by the same amount once an update with that id
        // arrives with status 3.
        if (clOrderId != null && clOrderId.contains("b") && applyToChildren) {
            fillOffsets.recordOffset(newClOrderId, priceDiff);
        }

        Proto.ModifyOrder.Builder payload = Proto.ModifyOrder.newBuilder()
                .setOrderId(status.getOrderId())
                .setAccountId(accountId)
                .setOrigClOrderId(status.getOrder().getClOrderId())
                .setClOrderId(newClOrderId)
                .setWhenUtcTime(System.currentTimeMillis() / 1000);

        if (order.hasLimitPrice()) payload.setLimitPrice(limitPrice);
        if (order.hasStopPrice()) payload.setStopPrice(stopPrice);

        Proto.OrderRequest.Builder request = Proto.OrderRequest.newBuilder()
                .setModifyOrder(payload.build());

        // Recorded so that a reject of this modify is reported.
        sentClOrderIds.add(newClOrderId);
        connection.sendOrderRequest(request);
    }

    // Part of the client order id before the first '|', or null if there is none
    private String extractParentId(Proto.Order order) {
        // Example: 'abc|def|ghi' returns 'abc'.
        return order.getClOrderId().contains("|") ? order.getClOrderId().split("\\|")[0] : null;
    }

    /**
     * Also passes the new size to peer orders and, when the id prefix contains 'b', to child
     * orders.
     */
    public void modifyOrderQty(int contractId, String orderId, int newQty) {
        modifyOrderQtyAndChildren(contractId, orderId, newQty, true, false);
    }

    /**
     * Sets the remaining size of an order. With applyToOco, the size also goes to the children
     * (forced) when the id prefix contains 'b', and to all peers. The recursive calls pass
     * applyToOco false, so a peer never calls back into its own peers.
     */
    public void modifyOrderQtyAndChildren(int contractId, String orderId, int newQty, boolean applyToOco,
                                          boolean force) {
        Proto.OrderStatus status = chainOrders.get(orderId);
        if (status == null || status.getOrder().getContractId() != contractId) {
            for (ProtoEventListener listener : listeners) {
                listener.onRequestFailed(contractId, orderId, "Order not found in working orders list.");
            }
            return;
        }

        // force is true only in the child calls made from a parent, which skips the guard below.
        if (!force) {
            // We need to avoid direct bracket childrens modification
            String parentOrderId = CompoundOrderUtils.getParentOrderId(status);
            Proto.OrderStatus linkedOrder = parentOrderId != null ? chainOrders.get(parentOrderId) : null;
            // When the order has a different parent in chainOrders with status 3, the request is
            // ignored; such children change size only through the forced calls from their parent.
            if (parentOrderId != null &&
                    !parentOrderId.equals(orderId) &&
                    linkedOrder != null && linkedOrder.getStatus() == 3) {
                Log.info("Attempt to modify bracket child size directly ignored");
                return;
            }
        }

        String clOrderId = extractParentId(status.getOrder());
        if (applyToOco) {
            if (clOrderId != null && clOrderId.contains("b")) {
                ArrayList<String> orderIds = CompoundOrderUtils.getChildOrderIds(status);
                for (String id : orderIds) {
                    modifyOrderQtyAndChildren(contractId, id, newQty, false, true);
                }
            }
            // Peers are sized without force, so a peer that is itself a child still passes through
            // the guard above.
            ArrayList<String> orderIds = CompoundOrderUtils.getPeerOrderIds(status);
            for (String id : orderIds) {
                modifyOrderQtyAndChildren(contractId, id, newQty, false, false);
            }
        }

        // Same id scheme as in modifyOrderPricesAndChildren: the old prefix before '|' stays in
        // front of a new uuid.
        clOrderId = clOrderId == null ? "" : clOrderId + "|";
        final String newClOrderId = clOrderId + UUID.randomUUID().toString();
        Proto.ModifyOrder payload = Proto.ModifyOrder.newBuilder()
                .setOrderId(status.getOrderId())
                .setAccountId(accountId)
                .setOrigClOrderId(status.getOrder().getClOrderId())
                .setClOrderId(newClOrderId)
                .setWhenUtcTime(System.currentTimeMillis() / 1000)
                // In API, the new qty is the size available to be filled, not the total amount.
                // E.g. It changing to original size if 0 is filled, it changes to +1 if 1 was filled, and so on
                .setQty(newQty + status.getFillQty())
                .build();

        Proto.OrderRequest.Builder request = Proto.OrderRequest.newBuilder().setModifyOrder(payload);

        sentClOrderIds.add(newClOrderId);
        connection.sendOrderRequest(request);
    }

    /**
     * Cancels a working order, then its peers. Unknown orders are reported through onRequestResult
     * here, whereas the modify methods use onRequestFailed.
     */
    public void cancelOrder(int contractId, String orderId) {
        Proto.OrderStatus status = ordersById.get(orderId);
        if (status == null || status.getOrder().getContractId() != contractId) {
            for (ProtoEventListener listener : listeners) {
                listener.onRequestResult(contractId, orderId, "Order not found in working orders list.");
            }
            return;
        }

        sendCancel(status);
        // Peers missing from ordersById are only logged here, not queued, because isRejection is
        // false.
        cancelOcoSiblings(status, false);
    }

    /**
     * Builds a cancel for the given status with a fresh client order id; that id is not added to
     * sentClOrderIds.
     */
    private void sendCancel(Proto.OrderStatus orderStatus) {
        Proto.CancelOrder payload = Proto.CancelOrder.newBuilder()
                .setAccountId(accountId)
                .setOrderId(orderStatus.getOrderId())
                .setOrigClOrderId(orderStatus.getOrder().getClOrderId())
                .setClOrderId(UUID.randomUUID().toString())
                .setWhenUtcTime(System.currentTimeMillis() / 1000)
                .build();

        Proto.OrderRequest.Builder request = Proto.OrderRequest.newBuilder().setCancelOrder(payload);

        connection.sendOrderRequest(request);
    }

    /**
     * Only requests the last statement balances; the answer arrives in onLastStatementBalances.
     */
    public void stop() {
        connection.requestLastStatementBalances();
    }

    /**
     * Only requests currency rates; the answer arrives in onCurrencyRates.
     */
    public void pause() {
        connection.requestCurrencyRates();
    }

    /**
     * Logs off first, then drops the session caches and detaches this object from the client.
     */
    public void close() {
        connection.logoff();
        subscribedContracts.clear();
        positions.clear();
        ordersById.clear();
        connection.removeMarketDataListener(this);
        connection.removeTradingListener(this);
        connection.removeSessionListener(this);
        connection.removeReportListener(this);
    }

    public void addListener(ProtoEventListener protoEventListener) {
        listeners.add(protoEventListener);
    }

    /**
     * Forwards the metadata, subscribes the contract at the deepest level, and recalculates its
     * position so listeners get current sizes for it.
     */
    @Override
    public void onSymbolResolved(String symbol, Proto.ContractMetadata metadata) {
        for (ProtoEventListener listener : listeners) {
            listener.onContractMetadataFor(symbol, metadata);
        }

        // Market data
        if (subscribedContracts.add(metadata.getContractId())) {
            // Reached only the first time a contract is resolved, because add returns false for
            // one already in the set.
            updateMarketDataLevel(metadata.getContractId());
        }

        recalculatePosition(metadata.getContractId());
    }

    @Override
    public void onSymbolResolutionError(String symbol, String errorCode) {
        for (ProtoEventListener listener : listeners) {
            listener.onSymbolMapped(symbol, errorCode);
        }
    }

    @Override
    public void onRealTimeMarketData(Proto.RealTimeMarketData marketDataPayload) {
        for (ProtoEventListener listener : listeners) {
            listener.onMarketData(marketDataPayload);
        }
    }

    @Override
    public void onTimeAndSales(Proto.TimeAndSalesRequest request, Proto.TimeAndSalesReport timeAndSalesReport) {
        // The contract id is read from the request that produced the report.
        int contractId = request.getTimeAndSalesParameters().getContractId();
        for (ProtoEventListener listener : listeners) {
            listener.onTimeAndSales(contractId, timeAndSalesReport);
        }
    }

    @Override
    public void onTimeBars(Proto.TimeBarRequest request, Proto.TimeBarReport r) {
        int contractId = request.getTimeBarParameters().getContractId();
        for (ProtoEventListener listener : listeners) {
            listener.onTimeBar(contractId, r);
        }
    }

    @Override
    public void onLastStatementBalances(Proto.LastStatementBalancesReport report) {
        // Only balances of the current account are used; statementDate is updated before the
        // positions are recalculated, because today's quantity depends on it.
        for (Proto.Balance balance : report.getBalanceList()) {
            if (balance.getAccountId() != accountId) { continue; }

            statementDate = balance.getStatementDate();
            for (ProtoEventListener listener : listeners) {
                listener.onBalanceUpdate(balance);
            }

            for (Integer contractId : positions.keySet()) {
                recalculatePosition(contractId);
            }
        }
    }

    @Override
    public void onCurrencyRates(Proto.CurrencyRatesReport report) {
        // Needs onAccounts to have stored a brokerage for the current account; only that
        // brokerage's rates are forwarded.
        int accountBrokerageId = brokerages.get(accountId).getCode();
        for (Proto.BrokerageCurrencyRates rates : report.getBrokerageCurrencyRatesList()) {
            if (rates.getBrokerageId() != accountBrokerageId) { continue; }
            for (ProtoEventListener listener : listeners) {
                listener.onCurrencyRates(rates);
            }
        }
    }

    @Override
    public void onMessage(Proto.ServerMsg serverMsg) {
        for (ProtoEventListener listener : listeners) {
            listener.onServerMessage(serverMsg);
        }
    }

    /**
     * Forwards the time and stores it as serverTimeOffset, resets the level and position caches,
     * resubscribes the subscribed contracts and requests accounts. With isDst the stored metadata
     * is replayed to listeners; otherwise it is discarded.
     */
    @Override
    public void onTimeSync(long utcTime, boolean isDst) {
        for (ProtoEventListener listener : listeners) {
            listener.onTimestamp(utcTime);
        }
        serverTimeOffset = utcTime;

        // Clearing the level cache makes updateMarketDataLevel send a level again even when it
        // equals the one sent before.
        marketDataLevels.clear();
        contractsWithPosition.clear();
        if (isDst) {
            for (Proto.ContractMetadata contract : contractMetadata.values()) {
                for (ProtoEventListener listener : listeners) {
                    listener.onContractMetadata(contract);
                }
            }
        } else {
            contractMetadata.clear();
        }
        // Only subscribed contracts are resent here; others get their level again at their next
        // order or position change.
        for (Integer contractId : subscribedContracts) {
            updateMarketDataLevel(contractId);
        }

        // The account list arrives in onAccounts.
        connection.requestAccounts();
    }

    @Override
    public void onLogonFailed(String reason, int errorCode) {
        // Only error code 105 sets the flag passed to listeners.
        boolean isDemoExpire = errorCode == 105;
        for (ProtoEventListener listener : listeners) {
            listener.onSubscribed(reason, isDemoExpire);
        }
    }

    @Override
    public void onLoggedOff(String reason, boolean isGeneric) {
        for (ProtoEventListener listener : listeners) {
            listener.onUnsubscribed(reason, isGeneric);
        }
        // Orders and positions belong to the ended session and are dropped; contract subscriptions
        // are kept.
        positions.clear();
        ordersById.clear();
    }

    @Override
    public void onError(String errorMessage) {
        for (ProtoEventListener listener : listeners) {
            listener.onMessage(errorMessage);
        }
    }

    @Override
    public void onDisconnected() {
        // With the sent ids gone, a reject of an order sent before the disconnect is no longer
        // reported.
        sentClOrderIds.clear();
        for (ProtoEventListener listener : listeners) {
            listener.onReady();
        }
    }

    @Override
    public void onConnected() {
        for (ProtoEventListener listener : listeners) {
            listener.onClosed();
        }

        // Each new connection clears subscriptions, sent ids and positions; ordersById is left as
        // it is here.
        subscribedContracts.clear();
        sentClOrderIds.clear();
        positions.clear();
    }

    /**
     * Pairs accounts and brokerages by position, so both lists need the same length and order; a
     * repeated account id replaces the earlier brokerage.
     */
    @Override
    public void onAccounts(List<Proto.Account> accounts, List<Proto.Brokerage> infoRequestBrokerages) {
        assert accounts.size() == infoRequestBrokerages.size();
        Iterator<Proto.Brokerage> br = infoRequestBrokerages.iterator();
        for (Proto.Account val : accounts) {
            int accountId = val.getAccountId();
            Proto.Brokerage brokerage = br.next();
            brokerages.put(accountId, new CodedMessage(brokerage.getId(), brokerage.getName()));
        }

        for (ProtoEventListener listener : listeners) {
            listener.onAccounts(accounts);
        }
    }

    /**
     * Handles every order update, intermediate ones included, and keeps chainOrders, ordersById,
     * fills, positions and working-order counts in step.
     */
    @Override
    public void onOrderStatus(Proto.OrderStatus update) {
        final String orderId = update.getChainOrderId();
        final Proto.OrderStatus.Status status = Proto.OrderStatus.Status.valueOf(update.getStatus());

        // An update without an order body reuses the order of the previous status in the same
        // chain, so it needs one to have been stored.
        final Proto.Order order = update.hasOrder() ? update.getOrder() :
                chainOrders.get(orderId).getOrder();
        final Proto.OrderStatus enrichedOrderStatus = update.toBuilder().setOrder(order).build();

        // Stored before the early return below, so chainOrders always holds the newest status,
        // intermediate ones included.
        chainOrders.put(orderId, enrichedOrderStatus);
        orderTypes.putIfAbsent(orderId, Proto.Order.OrderType.valueOf(order.getOrderType()));

        // Listeners see every update, while the rest of this method skips the intermediate
        // statuses listed below.
        for (ProtoEventListener listener : listeners) {
            listener.onOrderStatus(enrichedOrderStatus, orderTypes.get(orderId));
        }

        // Skip intermediary processing
        switch (status) {
            case IN_CANCEL: case IN_MODIFY: case IN_TRANSIT: case SUSPENDED: case ACTIVEAT:
                return;
        }

        // Runs only for statuses past the intermediate ones; see FillOffsetTracker.
        fillOffsets.applyFillOffset(enrichedOrderStatus);

        // A rejected order cancels its peers at once, or queues those not yet working; a newly
        // WORKING order that was queued this way is cancelled now.
        if (status == Proto.OrderStatus.Status.REJECTED) {
            cancelOcoSiblings(enrichedOrderStatus, true);
        } else if (status == Proto.OrderStatus.Status.WORKING && postponedCancels.remove(orderId)) {
            sendCancel(enrichedOrderStatus);
            Log.info("Executing postponed cancellation:" + orderId);
        }

        // isWas is true when the stored status was WORKING before this update, and only then are
        // fills and terminal events reported.
        boolean isWas = false;
        final int contractId;
        // A known order gets its stored status replaced and an extended ack with fill and
        // remaining sizes. An unknown order is stored only if WORKING and is otherwise checked for
        // a reject.
        if (ordersById.containsKey(orderId)) {
            isWas = ordersById.get(orderId).getStatus() == Proto.OrderStatus.Status.WORKING.getNumber();

            ordersById.put(orderId, enrichedOrderStatus);
            contractId = order.getContractId();
            if (subscribedContracts.contains(contractId)) {
                for (ProtoEventListener listener : listeners) {
                    listener.onOrderAckExtended(
                            contractId,
                            orderId,
                            order.getSide() == Proto.Order.Side.BUY_VALUE,
                            getPriceOrLimit(order),
                            enrichedOrderStatus.getFillQty(),
                            enrichedOrderStatus.getRemainingQty()
                    );
                }
            }
        } else {
            final Proto.Order updatedOrder = enrichedOrderStatus.getOrder();
            contractId = updatedOrder.getContractId();
            if (status != Proto.OrderStatus.Status.WORKING) {
                notifyRejected(updatedOrder, status, enrichedOrderStatus, contractId, orderId);
            } else {
                notifyWorking(orderId, enrichedOrderStatus, status, contractId, updatedOrder);
            }
        }

        if (isWas) {
            notifyFills(contractId, enrichedOrderStatus, orderId);
        }

        recalculatePosition(contractId);

        // The working-order count changes only on a transition. Example: two orders turn WORKING
        // (count 2), one fills (count 1), the other is cancelled (count 0, key removed).
        boolean isWorking = status == Proto.OrderStatus.Status.WORKING;
        if (isWas != isWorking) {
            updateSubscription(contractId, isWorking);
        }
    }

    /**
     * Cancels every peer listed in the status. Peers not yet in ordersById are queued in
     * postponedCancels after a rejection and only logged otherwise.
     */
    private void cancelOcoSiblings(Proto.OrderStatus update, boolean isRejection) {
        for (String siblingId: CompoundOrderUtils.getPeerOrderIds(update)) {
            Proto.OrderStatus sibling = ordersById.get(siblingId);
            if (sibling == null) {
                if (isRejection) {
                    // Cancel it later, once it becomes working
                    postponedCancels.add(siblingId);
                } else {
                    Log.warn("Other order in OCO chain was not found by id");
                }
            } else {
                sendCancel(sibling);
            }
        }
    }

    @Override
    public void onOrderRequestReject(Proto.OrderRequestReject message) {
        // Every reject is logged, but listeners are told only when it carries a text message.
        Log.warn(message.toString());
        if (message.hasTextMessage()) {
            for (ProtoEventListener l : listeners) {
                l.onMessage("Order request rejected: " + message.getTextMessage());
            }
        }
    }

    /**
     * Adjusts the working-order count for a contract, removes the key at zero so containsKey means
     * the contract has working orders, and recomputes the market data level.
     */
    private void updateSubscription(int contractId, boolean isAdd) {
        Integer count = subscriberCounts.get(contractId);
        Integer newCount = (count == null ? 0 : count) + (isAdd ? +1 : -1);
        if (newCount == 0) {
            subscriberCounts.remove(contractId);
        } else {
            subscriberCounts.put(contractId, newCount);
        }
        updateMarketDataLevel(contractId);
    }

    /**
     * Reports each trade of every FILL transaction, then handles terminal statuses. Cancelled,
     * expired or disconnected orders get onRequestCancelled, filled ones get onRequestId, and both
     * leave ordersById. Listeners hear of this only for subscribed contracts, but the removal
     * happens regardless.
     */
    private void notifyFills(int contractId, Proto.OrderStatus status, String orderId) {
        if (subscribedContracts.contains(contractId)) {
            for (Proto.TransactionStatus transactionStatus : status.getTransactionStatusList()) {
                if (Proto.TransactionStatus.Status.valueOf(transactionStatus.getStatus()) == Proto.TransactionStatus.Status.FILL) {
                    for (Proto.Trade trade : transactionStatus.getTradeList()) {
                        for (ProtoEventListener listener : listeners) {
                            listener.onFill(contractId, orderId, trade.getPrice(), trade.getQty(),
                                    trade.getTradeUtcTime(), trade.getTradeId());
                        }
                    }
                }
            }
        }

        switch (Proto.OrderStatus.Status.valueOf(status.getStatus())) {
            case EXPIRED: case DISCONNECTED: case CANCELLED:
                if (subscribedContracts.contains(contractId)) {
                    for (ProtoEventListener listener : listeners) {
                        listener.onRequestCancelled(contractId, orderId);
                    }
                }
                ordersById.remove(orderId);
                break;

            case FILLED:
                if (subscribedContracts.contains(contractId)) {
                    for (ProtoEventListener listener : listeners) {
                        listener.onRequestId(contractId, orderId);
                    }
                }
                ordersById.remove(orderId);
                break;

            case REJECTED:
                assert false;
                break;
        }
    }

    /**
     * Stores the order as working and acks it, with its remaining quantity, to listeners of
     * subscribed contracts.
     */
    private void notifyWorking(String orderId, Proto.OrderStatus status, Proto.OrderStatus.Status value, int contractId, Proto.Order order) {
        ordersById.put(orderId, status);
        if (value == Proto.OrderStatus.Status.WORKING) {
            if (subscribedContracts.contains(contractId)) {
                for (ProtoEventListener listener : listeners) {
                    listener.onOrderAck(
                            contractId, orderId,
                            order.getSide() == Proto.Order.Side.BUY_VALUE,
                            getPriceOrLimit(order),
                            status.getRemainingQty()
                    );
                }
            }
        }
    }

    /**
     * Reports a reject only for client order ids sent in this session, so rejects of orders placed
     * elsewhere stay silent; the reason is the text of the last transaction status, or null when
     * there is none.
     */
    private void notifyRejected(Proto.Order order, Proto.OrderStatus.Status status, Proto.OrderStatus enrichedOrderStatus, int contractId, String orderId) {
        String clOrderId = order.getClOrderId();
        if (status == Proto.OrderStatus.Status.REJECTED && sentClOrderIds.contains(clOrderId)) {
            String rejectReason = null;
            int n = enrichedOrderStatus.getTransactionStatusList().size();
            if (n > 0) {
                rejectReason = enrichedOrderStatus.getTransactionStatus(n - 1).getTextMessage();
            }
            if (subscribedContracts.contains(contractId)) {
                for (ProtoEventListener listener : listeners) {
                    listener.onOrderReject(
                            contractId, orderId,
                            order.getSide() == Proto.Order.Side.BUY_VALUE,
                            getPriceOrLimit(order),
                            enrichedOrderStatus.getRemainingQty(),
                            rejectReason
                    );
                }
            }
        }
    }

    /**
     * Ignores other accounts. The first status per contract is stored as is; later ones are merged
     * into it by open position id and by purchase-and-sales group id.
     */
    @Override
    public void onPositionStatus(Proto.PositionStatus payload) {
        final int contractId = payload.getContractId();
        if (accountId == payload.getAccountId()) {
            if (positions.containsKey(contractId)) {
                Proto.PositionStatus.Builder positionStatus = positions.get(contractId).toBuilder();

                boolean hadNoPosition = mergeOpenPositions(positionStatus, payload);
                mergePurchaseAndSales(positionStatus, payload);

                // The short flag comes from the payload only when the old entries it did not
                // replace sum to zero; otherwise the stored side is kept.
                if (hadNoPosition) {
                    positionStatus.setIsShortOpenPosition(payload.getIsShortOpenPosition());
                }
                positions.put(contractId, positionStatus.build());
            } else {
                positions.put(contractId, payload);
            }

            // Listeners get the merged status with zero-quantity entries still present, so a
            // closed entry is seen once before it is dropped from the stored copy.
            final Proto.PositionStatus updatedPos = positions.get(contractId);
            for (ProtoEventListener listener : listeners) {
                listener.onPositionStatus(updatedPos);
            }
            // Remove all empty positions
            Proto.PositionStatus.Builder nextPosBuilder = updatedPos.toBuilder();
            removeEmptyPositions(nextPosBuilder);
            positions.put(contractId, nextPosBuilder.build());

            recalculatePosition(contractId);
        }
    }

    /**
     * Replaces entries with the same id and appends new ones. Example: stored id 1 with qty 2 and
     * id 2 with qty 0, plus a payload with id 1 at qty 0, give a starting sum of 2; minus the
     * replaced 2 that leaves 0, so it returns true.
     */
    private boolean mergeOpenPositions(Proto.PositionStatus.Builder payloadBuilder, Proto.PositionStatus payload) {
        List<Proto.OpenPosition> updatedPositions = new LinkedList<>(payloadBuilder.getOpenPositionList());
        int positionSize = 0;
        for (Proto.OpenPosition val : updatedPositions) { positionSize += val.getQty(); }

        for (Proto.OpenPosition newOpenPosition : payload.getOpenPositionList()) {
            boolean found = false;

            for (int i = 0; i < updatedPositions.size(); i++) {
                Proto.OpenPosition existingOpenPosition = updatedPositions.get(i);
                if (existingOpenPosition.getId() == newOpenPosition.getId()) {
                    positionSize -= existingOpenPosition.getQty();
                    updatedPositions.set(i, newOpenPosition);

                    found = true;
                    break;
                }
            }

            if (!found) { updatedPositions.add(newOpenPosition); }
        }

        payloadBuilder.clearOpenPosition();
        payloadBuilder.addAllOpenPosition(updatedPositions);

        // True when the previously stored entries that were not replaced sum to zero
        return positionSize == 0;
    }

    /**
     * Drops open positions with quantity zero and keeps the order of the rest.
     */
    private void removeEmptyPositions(Proto.PositionStatus.Builder payload) {
        List<Proto.OpenPosition> updatedPositions = new LinkedList<>(payload.getOpenPositionList());
        for (Iterator<Proto.OpenPosition> openPosIterator = updatedPositions.iterator(); openPosIterator.hasNext(); ) {
            Proto.OpenPosition openPosition = openPosIterator.next();
            if (openPosition.getQty() == 0) {
                openPosIterator.remove();
            }
        }

        payload.clearOpenPosition();
        payload.addAllOpenPosition(updatedPositions);
    }

    /**
     * Replaces groups with the same id and appends new ones; no group is removed.
     */
    private void mergePurchaseAndSales(Proto.PositionStatus.Builder positionStatus, Proto.PositionStatus payload) {
        List<Proto.PurchaseAndSalesGroup> updatedGroups = new LinkedList<>(positionStatus.getPurchaseAndSalesGroupList());
        for (Proto.PurchaseAndSalesGroup newGroup : payload.getPurchaseAndSalesGroupList()) {
            boolean found = false;
            for (int i = 0; i < updatedGroups.size(); i++) {
                Proto.PurchaseAndSalesGroup purchaseAndSalesGroup = updatedGroups.get(i);
                if (purchaseAndSalesGroup.getId() == newGroup.getId()) {
                    updatedGroups.set(i, newGroup);
                    found = true;
                    break;
                }
            }

            if (!found) { updatedGroups.add(newGroup); }
        }

        positionStatus.clearPurchaseAndSalesGroup();
        positionStatus.addAllPurchaseAndSalesGroup(updatedGroups);
    }

    /**
     * Computes working buy and sell sizes from ordersById, and the net quantity, average price and
     * today's part from positions, then sends them to listeners. Example: entries (price 100, qty
     * 2) and (price 110, qty 1) give avgPrice (200 + 110) / 3 ≈ 103.33 and totalQty 3, or -3 for a
     * short position.
     */
    private void recalculatePosition(int contractId) {
        Proto.PositionStatus currentPositionStatus = positions.get(contractId);

        int totalQty = 0;
        int todayQty = 0;
        // Stays NaN when there is no stored position or it has no open entries.
        double avgPrice = Double.NaN;

        int workingSizeUp = 0;
        int workingSizeDown = 0;
        for (Proto.OrderStatus status : ordersById.values()) {
            assert status.hasOrder();
            if (status.hasOrder() && status.getOrder().getContractId() == contractId) {
                switch (Proto.Order.Side.valueOf(status.getOrder().getSide())) {
                    case BUY: workingSizeUp += status.getRemainingQty(); break;
                    case SELL: workingSizeDown += status.getRemainingQty(); break;
                }
            }
        }

        if (currentPositionStatus != null) {
            for (Proto.OpenPosition openPosition : currentPositionStatus.getOpenPositionList()) {
                if (Double.isNaN(avgPrice)) {
                    avgPrice = 0;
                }
                avgPrice += openPosition.getPrice() * openPosition.getQty();
                totalQty += openPosition.getQty();
                // Entries dated after the last statement date count as today's quantity.
                if (openPosition.getStatementDate() > statementDate) {
                    todayQty += openPosition.getQty();
                }
            }
            avgPrice /= totalQty;
            if (currentPositionStatus.getIsShortOpenPosition()) {
                totalQty = -totalQty;
            }
        }

        for (ProtoEventListener listener : listeners) {
            listener.onPriceLevel(contractId, totalQty, avgPrice, workingSizeUp, workingSizeDown, todayQty);
        }

        // The level is updated only when the contract enters or leaves the set, not on every
        // recalculation.
        if (totalQty == 0) {
            if (contractsWithPosition.remove(contractId)) {
                updateMarketDataLevel(contractId);
            }
        } else {
            if (contractsWithPosition.add(contractId)) {
                updateMarketDataLevel(contractId);
            }
        }
    }

    @Override
    public void onContractMetadata(Proto.ContractMetadata contractMetadata) {
        // Stored so that onTimeSync can replay it to listeners.
        this.contractMetadata.put(contractMetadata.getContractId(), contractMetadata);

        for (ProtoEventListener listener : listeners) {
            listener.onContractMetadata(contractMetadata);
        }
    }

    /**
     * Fields shared by every new order: the current accountId, the current time in whole seconds,
     * a fresh random client order id, GTC as the default duration and the side from isBuy.
     */
    private Proto.Order.Builder newOrderBuilder(int contractId, boolean isBuy, int qty) {
        return Proto.Order.newBuilder()
                .setAccountId(accountId)
                .setWhenUtcTime(System.currentTimeMillis() / 1000)
                .setContractId(contractId)
                .setClOrderId(UUID.randomUUID().toString())
                .setDuration(Proto.Order.Duration.GTC_VALUE)
                .setSide(isBuy ? Proto.Order.Side.BUY_VALUE : Proto.Order.Side.SELL_VALUE)
                .setQty(qty)
                .setIsManual(false);
    }

    /**
     * The stop price takes precedence, so a stop-limit order is reported at its stop;
     * Integer.MIN_VALUE marks an order with neither price.
     */
    private int getPriceOrLimit(Proto.Order order) {
        return order.hasStopPrice() ? order.getStopPrice() :
                order.hasLimitPrice() ? order.getLimitPrice() : Integer.MIN_VALUE;
    }

    /**
     * Picks one level per contract by priority: subscribed contracts get TRADES_BBA_DOM, contracts
     * with working orders TRADES_BBA, contracts with a position TRADES, and the rest NONE. A
     * request goes out only when the level differs from the last one sent.
     */
    private void updateMarketDataLevel(int contractId) {
        final Proto.MarketDataSubscription.Level requiredLevel;
        Proto.MarketDataSubscription.Level currentLevel = Proto.MarketDataSubscription.Level.NONE;

        if (subscribedContracts.contains(contractId)) {
            requiredLevel = Proto.MarketDataSubscription.Level.TRADES_BBA_DOM;
        } else if (subscriberCounts.containsKey(contractId)) {
            requiredLevel = Proto.MarketDataSubscription.Level.TRADES_BBA;
        } else if (contractsWithPosition.contains(contractId)) {
            requiredLevel = Proto.MarketDataSubscription.Level.TRADES;
        } else {
            requiredLevel = Proto.MarketDataSubscription.Level.NONE;
        }

        if (!requiredLevel.equals(marketDataLevels.get(contractId))) {
            this.connection.subscribeMarketData(contractId, requiredLevel);
            this.marketDataLevels.put(contractId, requiredLevel);

            // History is requested only when a contract moves to the deepest level: time and sales
            // from one hour back (3,600,000 ms) and time bars from seven days back (604,800,000
            // ms), both shifted by serverTimeOffset.
            if (requiredLevel == Proto.MarketDataSubscription.Level.TRADES_BBA_DOM) {
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                long lastQuarterTimestamp = calendar.getTimeInMillis() - 1000L * 60 * 60 - serverTimeOffset;
                this.connection.requestTimeAndSales(contractId, lastQuarterTimestamp);

                long lastMonthTimestamp = calendar.getTimeInMillis() - 1000L * 60 * 60 * 24 * 7 - serverTimeOffset;
                this.connection.requestTimeBars(contractId, lastMonthTimestamp);
            }
        }
    }

    CodedMessage getBrokerage(int accountId) {
        return this.brokerages.get(accountId);
    }

    /**
     * Returns a new list, so callers may keep it while ordersById changes.
     */
    Iterable<Proto.OrderStatus> getOrdersForContract(int contractId) {
        ArrayList<Proto.OrderStatus> result = new ArrayList<>();
        for (Proto.OrderStatus status : this.ordersById.values()) {
            assert status.hasOrder();
            if (status.getOrder().getContractId() == contractId) {
                result.add(status);
            }
        }
        return result;
    }

    /**
     * An inner class, so it reads chainOrders and calls shiftOrder of the enclosing instance.
     */
    class FillOffsetTracker {
        // We track original requests here for fill offset calculation
        private final HashMap<String, Integer> offsetsByClOrderId = new HashMap<>();

        /**
         * A zero change is not stored, so an unchanged price never shifts the children.
         */
        public void recordOffset(String clOrderId, int diff) {
            if (diff != 0) {
                offsetsByClOrderId.put(clOrderId, diff);
            }
        }

        /**
         * Looks up the offset stored for the update's client order id. When one is found and the
         * status is 3, each child is shifted so its stop, or its limit when it has no stop, moves
         * by the offset; the entry is then removed so it applies once. Example: offset 4 and a
         * child stop at 96 give reference price 100.
         */
        public void applyFillOffset(Proto.OrderStatus statusUpdate) {
            Proto.Order orderUpdate = statusUpdate.getOrder();
            String newClOrderId = orderUpdate.getClOrderId();
            Integer offset = offsetsByClOrderId.get(newClOrderId);
            if (offset != null && statusUpdate.getStatus() == 3) {
                ArrayList<String> childIds = CompoundOrderUtils.getChildOrderIds(statusUpdate);
                for (String orderId : childIds) {
                    Proto.OrderStatus os = chainOrders.get(orderId);
                    // A child missing from chainOrders falls back to an empty order, so its
                    // reference equals the offset and shiftOrder then reports it as not found.
                    Proto.Order childOrder = os != null ? os.getOrder() : Proto.Order.getDefaultInstance();
                    int newprice = offset + (childOrder.hasStopPrice() ? childOrder.getStopPrice() : childOrder.getLimitPrice());
                    shiftOrder(orderUpdate.getContractId(), orderId, newprice);
                }
                offsetsByClOrderId.remove(newClOrderId);
            }
        }
    }

}

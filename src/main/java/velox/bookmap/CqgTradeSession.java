/*
 * Keeps the client-side state of one trading session on an ApiSession connection and forwards its
 * events to every registered ApiCallbacks listener. Incoming events arrive through the four
 * listener interfaces it implements: symbol resolution, logon, accounts, order status, positions,
 * balances and market data. Each handler updates the maps, notifies listeners, and recomputes a
 * per-contract position summary and the market-data level to request. Outgoing symbol lookups,
 * order modifies and cancels, subscriptions and history requests are built as Proto messages and
 * sent on the connection. Bracket chains are followed through client order ids of the form
 * "parent|uuid", and price offsets for child orders wait in ChainAdjustments until the modified
 * order's status comes back.
 */
package velox.bookmap;

import com.cqg.webapi.Proto;
import com.cqg.webapi.Proto.CompoundOrderStructure;
import com.cqg.webapi.Proto.Account;
import com.cqg.webapi.Proto.Brokerage;
import com.cqg.webapi.Proto.ContractMetadata;
import com.cqg.webapi.Proto.MarketDataSubscription;
import com.cqg.webapi.Proto.OpenPosition;
import com.cqg.webapi.Proto.Order;
import com.cqg.webapi.Proto.OrderStatus;
import com.cqg.webapi.Proto.PositionStatus;
import com.cqg.webapi.Proto.PurchaseAndSalesGroup;
import com.cqg.webapi.Proto.RealTimeMarketData;
import com.cqg.webapi.Proto.ServerMsg;
import com.cqg.webapi.Proto.TimeAndSalesReport;
import com.cqg.webapi.Proto.TimeAndSalesRequest;
import com.cqg.webapi.Proto.Trade;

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

public final class CqgTradeSession implements TradingListener, MarketDataListener, SessionListener, ReportListener {
    /**
     * Listeners are notified in list order for every forwarded event; an empty list means events
     * only update local state.
     */
    public final LinkedList<ApiCallbacks> listeners = new LinkedList<>();
    /**
     * Contracts the caller asked to watch. Membership gives the full depth level in
     * updateMarketDataSubscription and is required before order, fill and cancel notifications are
     * sent for a contract.
     */
    public final HashSet<Integer> subscribedContractIds = new HashSet<>();
    /**
     * Latest metadata per contract. It is replayed to listeners after a restored logon and cleared
     * after a fresh one.
     */
    private final HashMap<Integer, Proto.ContractMetadata> contractMetadataById = new HashMap<>();
    /**
     * Orders treated as working, keyed by chain order id. They are added in notifyWorkingOrder,
     * replaced on later statuses, and removed in processOrderStatus on fill, cancel, disconnect or
     * expiry.
     */
    public final HashMap<String, OrderStatus> workingOrderStatuses = new HashMap<>();
    /**
     * Holds the first order type seen for each chain id; putIfAbsent keeps it even if later
     * statuses report a different type.
     */
    private final HashMap<String, Proto.Order.OrderType> orderTypes = new HashMap<>();
    /**
     * Latest status of every reported order, working or not, keyed by chain order id; the modify
     * methods look orders up here.
     */
    public final HashMap<String, Proto.OrderStatus> orderStatuses = new HashMap<>();
    /**
     * Client ids of modify requests sent from this session. notifyRejectedOrder reports a
     * rejection only when the order's client id is in this set; it is cleared on disconnect and
     * reconnect.
     */
    public final HashSet<String> pendingClOrderIds = new HashSet<>();
    /**
     * Merged position per contract for this account, with zero-quantity open positions already
     * removed.
     */
    public final HashMap<Integer, Proto.PositionStatus> positionStatuses = new HashMap<>();
    private final ChainAdjustments chainAdjustments = new ChainAdjustments();
    /**
     * Chain ids whose cancel must wait until that order reports WORKING, filled by
     * cancelChainOrders with postpone set.
     */
    private final HashSet<String> postponedCancelIds = new HashSet<>();
    public final ApiSession connection;
    /**
     * Account used in every order request and as the filter for position and balance updates.
     */
    int accountId;
    /**
     * Brokerage id and name, keyed by account id as filled in onAccounts.
     */
    HashMap<Integer, IdLabel> brokerages = new HashMap<>();
    /**
     * Level last requested per contract, so an unchanged level is not sent again. It is cleared at
     * logon so every contract is requested anew.
     */
    private final HashMap<Integer, MarketDataSubscription.Level> subscriptionLevels = new HashMap<>();
    /**
     * Contracts whose computed position quantity is nonzero, kept in step by
     * updateContractPosition.
     */
    private final HashSet<Integer> tradeSubscribedIds = new HashSet<>();
    /**
     * Per-contract count of orders that moved into or out of WORKING; the entry is removed when
     * the count reaches zero.
     */
    private final HashMap<Integer, Integer> bbaSubscriptionCounts = new HashMap<>();
    /**
     * Statement date of the last balance for this account; open positions with a later statement
     * date count toward today's quantity.
     */
    private long statementDate;
    /**
     * Set from the logon time and subtracted when computing history request start times.
     */
    private long serverTimeOffset = 0L;

    /**
     * Only creates the connection object; nothing is sent until the session logs on.
     */
    public CqgTradeSession(URI uri, String username, String password, boolean dropConcurrentSession) {
        this.connection = new ApiSession(uri, username, password, dropConcurrentSession);
    }

    /**
     * The answer arrives asynchronously in onSymbolResolved, which also subscribes the contract.
     * When not connected, the request is dropped without notice.
     */
    public final void requestSymbol(String symbol) {
        if (this.connection.isConnected()) {
            Proto.SymbolResolutionRequest request = Proto.SymbolResolutionRequest.newBuilder().setSymbol(symbol).build();
            this.connection.sendInformationRequest(Proto.InformationRequest.newBuilder().setSymbolResolutionRequest(request));
        }
    }

    /**
     * Acts only if the contract was watched. The recomputed level may fall to best bid/ask or
     * trades rather than none if working orders or a position remain. A send on a closed socket is
     * logged, and the id stays removed.
     */
    public final void unsubscribe(int contractId) {
        if (this.subscribedContractIds.remove(contractId)) {
            try {
                updateMarketDataSubscription(contractId);
            } catch (WebsocketNotConnectedException e) {
                Log.error("Error while unsubscribing (unsubscribing without internet connection?)", e);
            }
        }
    }

    /**
     * followChain is true, so moving a bracket order records an offset that is later applied to
     * its child orders.
     */
    public final void modifyOrderPrice(int contractId, String clOrderId, int stopPrice, int limitPrice) {
        modifyOrderPricesWithChain(contractId, clOrderId, stopPrice, limitPrice, true);
    }

    /**
     * The order must be known and on the given contract; otherwise every listener gets a text and
     * nothing is sent. The new prices are absolute, and the move in ticks is remembered for the
     * chain's children.
     */
    public final void modifyOrderPricesWithChain(int contractId, String clOrderId, int stopPrice, int limitPrice,
            boolean followChain) {
        OrderStatus os = this.orderStatuses.get(clOrderId);
        if (os == null || os.getOrder().getContractId() != contractId) {
            for (ApiCallbacks listener : this.listeners) {
                listener.onRequestText(contractId, clOrderId, "Order not found in working orders list.");
            }
            return;
        }
        // The move is measured on the stop price when the order has one, else on the limit; a stop
        // at 100 moved to 104 gives ticks = 4.
        int ticks;
        Order order = os.getOrder();
        if (order.hasStopPrice()) {
            ticks = stopPrice - order.getStopPrice();
        } else {
            ticks = limitPrice - order.getLimitPrice();
        }
        String parentClOrderId = getBracketParentId(order);
        // Keeps the parent prefix so the chain is still recognised; "b1|old" becomes "b1|<new
        // uuid>", and an unprefixed order gets a bare uuid.
        String newClOrderId = ((parentClOrderId == null) ? "" : parentClOrderId + "|") + UUID.randomUUID().toString();
        // The offset is stored under the new client id and applied in onOrderStatus when a status
        // for that id arrives. A zero move stores nothing, so the children stay where they are.
        if (parentClOrderId != null && parentClOrderId.contains("b") && followChain) {
            if (ticks != 0) {
                this.chainAdjustments.offsetsByClOrderId.put(newClOrderId, ticks);
            }
        }
        // The time is sent in whole seconds since the epoch.
        Proto.ModifyOrder.Builder modifyOrder = Proto.ModifyOrder.newBuilder()
            .setOrderId(os.getOrderId())
            .setAccountId(this.accountId)
            .setOrigClOrderId(os.getOrder().getClOrderId())
            .setClOrderId(newClOrderId)
            .setWhenUtcTime(System.currentTimeMillis() / 1000);
        // Only prices the order already carries are sent, so a limit order ignores the stopPrice
        // argument and the reverse.
        if (order.hasLimitPrice()) {
            modifyOrder.setLimitPrice(limitPrice);
        }
        if (order.hasStopPrice()) {
            modifyOrder.setStopPrice(stopPrice);
        }
        Proto.OrderRequest.Builder ros = Proto.OrderRequest.newBuilder().setModifyOrder(modifyOrder.build());
        // Registered before sending, so a rejection naming this client id is reported through
        // notifyRejectedOrder.
        this.pendingClOrderIds.add(newClOrderId);
        this.connection.sendOrderRequest(ros);
    }

    /**
     * Returns the text before the first "|" of the client id, so "b7|abc" gives "b7"; ids without
     * "|" give null.
     */
    private static String getBracketParentId(Proto.Order order) {
        if (order.getClOrderId().contains("|")) {
            return order.getClOrderId().split("\\|")[0];
        }
        return null;
    }

    /**
     * size is the wanted remaining quantity; the request adds fills already made, so size 3 with 2
     * filled sends 5. The two flags control the chain walk and the child guard.
     */
    public final void modifyOrderQuantity(int contractId, String clOrderId, int size, boolean chainConstruction,
            boolean passTree) {
        OrderStatus os = this.orderStatuses.get(clOrderId);
        if (os == null || os.getOrder().getContractId() != contractId) {
            for (ApiCallbacks listener : this.listeners) {
                listener.onRequestText(contractId, clOrderId, "Order not found in working orders list.");
            }
            return;
        }
        // Outside a tree walk, a direct change is ignored when the compound structure has type 1
        // and its first entry is another order whose status is 3.
        if (!passTree) {
            CompoundOrderStructure cos = os.getCompoundOrderStructure();
            String firstChildId = null;
            if (cos.getType() == 1){
                firstChildId = cos.getCompoundOrderEntryCount() == 0 ? null : cos.getCompoundOrderEntry(0).getChainOrderId();
            }
            OrderStatus firstChildOs = firstChildId != null ? this.orderStatuses.get(firstChildId) : null;
            if (firstChildId != null && !firstChildId.equals(clOrderId) && firstChildOs != null && firstChildOs.getStatus() == 3) {
                Log.info("Attempt to modify bracket child size directly ignored");
                return;
            }
        }
        String parentClOrderId = getBracketParentId(os.getOrder());
        // Children, only under "b"-prefixed parents, are resized with passTree true so the guard
        // above is skipped; peers are resized with passTree false. Recursive calls pass
        // chainConstruction false, so the walk goes one level deep.
        if (chainConstruction) {
            if (parentClOrderId != null && parentClOrderId.contains("b")) {
                for (String chainOrderId : CompoundOrderUtils.getChildOrderIds(os))
                    modifyOrderQuantity(contractId, chainOrderId, size, false, true);
            }
            for (String chainOrderId : CompoundOrderUtils.getPeerOrderIds(os)) {
                modifyOrderQuantity(contractId, chainOrderId, size, false, false);
            }
        }
        // Uses the same prefix rule as price modifications, so the chain id survives the modify.
        String newClOrderId = ((parentClOrderId == null) ? "" : parentClOrderId + "|") + UUID.randomUUID().toString();
        // The quantity is the total order size including fills, not the remainder.
        Proto.ModifyOrder modifyOrder = Proto.ModifyOrder.newBuilder()
                .setOrderId(os.getOrderId())
                .setAccountId(this.accountId)
                .setOrigClOrderId(os.getOrder().getClOrderId())
                .setClOrderId(newClOrderId)
                .setWhenUtcTime(System.currentTimeMillis() / 1000)
                .setQty(size + os.getFillQty())
                .build();
        Proto.OrderRequest.Builder ros = Proto.OrderRequest.newBuilder().setModifyOrder(modifyOrder);
        this.pendingClOrderIds.add(newClOrderId);
        this.connection.sendOrderRequest(ros);
    }

    /**
     * The cancel gets a fresh uuid client id that is not added to pendingClOrderIds.
     */
    public void cancelOrder(OrderStatus os) {
        Proto.CancelOrder cancelOrder = Proto.CancelOrder.newBuilder()
                .setAccountId(this.accountId)
                .setOrderId(os.getOrderId())
                .setOrigClOrderId(os.getOrder().getClOrderId())
                .setClOrderId(UUID.randomUUID().toString())
                .setWhenUtcTime(System.currentTimeMillis() / 1000)
                .build();
        Proto.OrderRequest.Builder ros = Proto.OrderRequest.newBuilder().setCancelOrder(cancelOrder);

        this.connection.sendOrderRequest(ros);
    }

    /**
     * Logoff is sent only while connected. Then pinging stops, the socket closes, watched
     * contracts, positions and working orders are cleared, and this object is removed from every
     * dispatcher list so no further events reach it. orderStatuses and metadata are kept.
     */
    public final void disconnect() {
        if (this.connection.isConnected()) {
            Proto.Logoff logoff = Proto.Logoff.newBuilder().build();
            Proto.ClientMsg clientMsg = Proto.ClientMsg.newBuilder().setLogoff(logoff).build();
            try {
                this.connection.client.sendMessage(clientMsg);
            } catch (WebsocketNotConnectedException e) {
                Log.warn("error while closing session: ", e);
            }
        }
        this.connection.stopPingThread();
        this.connection.closeConnection();
        this.subscribedContractIds.clear();
        this.positionStatuses.clear();
        this.workingOrderStatuses.clear();
        this.connection.dispatcher.marketDataListeners.remove(this);
        this.connection.dispatcher.tradingListeners.remove(this);
        this.connection.listeners.remove(this);
        this.connection.dispatcher.reportListeners.remove(this);
    }

    @Override
    public final void onSymbolResolved(final String symbol, ContractMetadata contractMetadata) {
        for (ApiCallbacks listener : this.listeners) {
            listener.onSymbolResolved(symbol, contractMetadata);
        }
        if (this.subscribedContractIds.add(contractMetadata.getContractId())) {
            updateMarketDataSubscription(contractMetadata.getContractId());
        }

        updateContractPosition(contractMetadata.getContractId());
    }

    @Override
    public final void onInformationText(String message, String additionalInfo) {
        for (ApiCallbacks listener : this.listeners) {
            listener.onInformationText(message, additionalInfo);
        }
    }

    @Override
    public final void onMarketData(RealTimeMarketData marketData) {
        for (ApiCallbacks listener : this.listeners) {
            listener.onMarketData(marketData);
        }
    }

    @Override
    public final void onTimeAndSales(TimeAndSalesRequest initialRequest, TimeAndSalesReport timeAndSalesReport) {
        // The contract id comes from the stored original request that the dispatcher pairs with
        // the report.
        int contractId = initialRequest.getTimeAndSalesParameters().getContractId();
        for (ApiCallbacks listener : this.listeners) {
            listener.onTimeAndSales(contractId, timeAndSalesReport);
        }
    }

    @Override
    public final void onTimeBar(Proto.TimeBarRequest initialRequest, Proto.TimeBarReport timeBarReport) {
        // As with time and sales, the contract comes from the matched original request.
        int contractId = initialRequest.getTimeBarParameters().getContractId();
        for (ApiCallbacks listener : this.listeners) {
            listener.onTimeBar(contractId, timeBarReport);
        }
    }

    @Override
    public final void onLastStatementBalances(Proto.LastStatementBalancesReport report) {
        for (Proto.Balance balance : report.getBalanceList()) {
            if (balance.getAccountId() == this.accountId) {
                this.statementDate = balance.getStatementDate();
                for (ApiCallbacks listener : this.listeners) {
                    listener.onBalance(balance);
                }
                for (Integer instrumentId : this.positionStatuses.keySet()) {
                    updateContractPosition(instrumentId.intValue());
                }
            }
        }
    }

    @Override
    public final void onCurrencyRates(Proto.CurrencyRatesReport report) {
        // Relies on onAccounts having stored this account's brokerage; only rates for that
        // brokerage are forwarded.
        IdLabel accountBrokerage = this.brokerages.get(Integer.valueOf(this.accountId));
        int accountBrokerageId = accountBrokerage.id;
        for (Proto.BrokerageCurrencyRates currencyRates : report.getBrokerageCurrencyRatesList()) {
            if (currencyRates.getBrokerageId() == accountBrokerageId) {
                for (ApiCallbacks listener : this.listeners) {
                    listener.onCurrencyRates(currencyRates);
                }
            }
        }
    }

    @Override
    public final void onMessage(ServerMsg message) {
        for (ApiCallbacks listener : this.listeners) {
            listener.onServerMessage(message);
        }
    }

    @Override
    public final void onLogonTime(long serverUtcTime, boolean restored) {
        for (ApiCallbacks listener : this.listeners) {
            listener.onLogonTime(serverUtcTime);
        }
        this.serverTimeOffset = serverUtcTime;
        this.subscriptionLevels.clear();
        this.tradeSubscribedIds.clear();
        if (restored) {
            for (ContractMetadata meta : this.contractMetadataById.values()) {
                for (ApiCallbacks listener : this.listeners) {
                    listener.onContractMetadata(meta);
                }
            }
        } else {
            this.contractMetadataById.clear();
        }
        for (Integer contractId : this.subscribedContractIds) {
            updateMarketDataSubscription(contractId.intValue());
        }

        if (this.connection.isConnected()) {
            Proto.AccountsRequest accountsRequest = Proto.AccountsRequest.newBuilder().build();
            this.connection.sendInformationRequest(Proto.InformationRequest.newBuilder().setAccountsRequest(accountsRequest));
        }
    }

    @Override
    public final void onLogonFailed(String text, int resultCode) {
        // The listener's flag is true only for result code 105; the text is passed through
        // unchanged.
        boolean dropConcurrent = (resultCode == 105);
        for (ApiCallbacks listener : this.listeners) {
            listener.onLogoff(text, dropConcurrent);
        }
    }

    @Override
    public final void onLogoff(String reason, boolean reconnecting) {
        for (ApiCallbacks listener : this.listeners) {
            listener.onLogoffNotice(reason, reconnecting);
        }
        this.positionStatuses.clear();
        this.workingOrderStatuses.clear();
    }

    @Override
    public final void onError(String text) {
        for (ApiCallbacks listener : this.listeners) {
            listener.onMessageText(text);
        }
    }

    @Override
    public final void onDisconnected() {
        this.pendingClOrderIds.clear();
        for (ApiCallbacks listener : this.listeners) {
            listener.onEndOfSnapshot();
        }
    }

    @Override
    public final void onReconnected() {
        for (ApiCallbacks listener : this.listeners) {
            listener.onReady();
        }

        this.subscribedContractIds.clear();
        this.pendingClOrderIds.clear();
        this.positionStatuses.clear();

    }

    @Override
    public final void onAccounts(List<Account> accounts, List<Brokerage> brokerages) {
        assert accounts.size() == brokerages.size();
        Iterator<Account> ia = accounts.iterator();
        Iterator<Brokerage> ib = brokerages.iterator();
        while (ia.hasNext()) {
            Account account = ia.next();
            Brokerage brokerage = ib.next();
            this.brokerages.put(account.getAccountId(), new IdLabel(brokerage.getId(), brokerage.getName()));
        }
        for (ApiCallbacks listener : this.listeners) {
            listener.onAccounts(accounts);
        }

    }

    @Override
    public final void onOrderStatus(Proto.OrderStatus orderStatus) {
        String clOrderId = orderStatus.getChainOrderId();
        OrderStatus.Status status = OrderStatus.Status.valueOf(orderStatus.getStatus());
        // A status without an order body reuses the order from the last stored status for that
        // chain. Stored statuses therefore always carry an order, and a prior status must exist.
        Order order = orderStatus.hasOrder() ? orderStatus.getOrder()
                                             : this.orderStatuses.get(clOrderId).getOrder();
        orderStatus = orderStatus.toBuilder().setOrder(order).build();
        this.orderStatuses.put(clOrderId, orderStatus);
        this.orderTypes.putIfAbsent(clOrderId, Proto.Order.OrderType.valueOf(order.getOrderType()));
        for (ApiCallbacks listener : this.listeners) {
            listener.onOrderStatusWithType(orderStatus, this.orderTypes.get(clOrderId));
        }
        // Transitional statuses stop here, after the listener notice; the working set, position
        // summary and subscriptions are left unchanged.
        switch (status) {
            case IN_MODIFY:
            case IN_TRANSIT:
            case IN_CANCEL:
            case SUSPENDED:
            case ACTIVEAT:
                return;
        }
        // Move the chain's child orders by the price offset recorded when this order's price was modified.
        String adjustedClOrderId = order.getClOrderId();
        // The offset is found by the order's current client id, the one the modify created. It is
        // applied only on status 3 and then removed, so it is used once.
        Integer priceOffset = this.chainAdjustments.offsetsByClOrderId.get(adjustedClOrderId);
        if (priceOffset != null && orderStatus.getStatus() == 3) {
            for (String childId : CompoundOrderUtils.getChildOrderIds(orderStatus)) {
                Order childOrder = this.orderStatuses.containsKey(childId) ? this.orderStatuses.get(childId).getOrder()
                                                                           : Order.getDefaultInstance();
                // Each child must be on the parent's contract; a missing or mismatched child only
                // produces a listener text.
                int childContractId = order.getContractId();
                int targetPrice = priceOffset.intValue()
                        + (childOrder.hasStopPrice() ? childOrder.getStopPrice() : childOrder.getLimitPrice());
                OrderStatus childStatus = this.orderStatuses.get(childId);
                if (childStatus != null && childStatus.getOrder().getContractId() == childContractId) {
                    Order currentOrder = childStatus.getOrder();
                    // childOrder and currentOrder come from the same map entry, so delta equals
                    // the offset. An offset of 4 moves a child with stop 95 and limit 96 to 99 and
                    // 100.
                    int delta = targetPrice
                            - (currentOrder.hasStopPrice() ? currentOrder.getStopPrice() : currentOrder.getLimitPrice());
                    // followChain is true, so a "b"-prefixed child that moves records its own
                    // offset and the move cascades down the chain.
                    modifyOrderPrice(childContractId, childId, currentOrder.getStopPrice() + delta,
                            currentOrder.getLimitPrice() + delta);
                    continue;
                }
                for (ApiCallbacks listener : this.listeners) {
                    listener.onRequestText(childContractId, childId, "Order not found in working orders list.");
                }
            }
            this.chainAdjustments.offsetsByClOrderId.remove(adjustedClOrderId);
        }
        // A rejected order cancels its peers, postponing peers not yet working. A postponed cancel
        // runs when that peer later reports WORKING.
        if (status == OrderStatus.Status.REJECTED) {
            cancelChainOrders(orderStatus, true);
        } else if (status == OrderStatus.Status.WORKING && this.postponedCancelIds.remove(clOrderId)) {
            cancelOrder(orderStatus);
            Log.info("Executing postponed cancellation:" + clOrderId);
        }

        // wasWorking is true only when the previous stored status was WORKING. Known orders are
        // replaced and reported as modified; unknown ones go to the rejection path or, if working,
        // get added.
        boolean wasWorking = false;
        int contractId;
        if (this.workingOrderStatuses.containsKey(clOrderId)) {
            wasWorking = this.workingOrderStatuses.get(clOrderId).getStatus() == OrderStatus.Status.WORKING.getNumber();
            this.workingOrderStatuses.put(clOrderId, orderStatus);
            contractId = order.getContractId();
            if (this.subscribedContractIds.contains(contractId)) {
                for (ApiCallbacks listener : this.listeners) {
                    listener.onOrderModified(contractId, clOrderId, (order.getSide() == 1),
                            getOrderPrice(order), orderStatus.getFillQty(), orderStatus.getRemainingQty());
                }
            }
        } else {
            contractId = orderStatus.getOrder().getContractId();
            if (status != OrderStatus.Status.WORKING) {
                notifyRejectedOrder(orderStatus.getOrder(), status, orderStatus, contractId, clOrderId);
            } else {
                notifyWorkingOrder(clOrderId, orderStatus, status, contractId, orderStatus.getOrder());
            }
        }
        // Fills and terminal states are handled only for orders that were working before this
        // status.
        if (wasWorking) {
            processOrderStatus(contractId, orderStatus, clOrderId);
        }
        updateContractPosition(contractId);
        // The count changes only on a move into or out of WORKING. A contract's first working
        // order takes it from 0 to 1 and raises the level to best bid/ask unless depth is already
        // set; leaving WORKING takes it back to 0 and removes the entry.
        boolean isWorking = (status == OrderStatus.Status.WORKING);
        if (wasWorking != isWorking) {
            Integer bbaCount = Integer.valueOf(this.bbaSubscriptionCounts.getOrDefault(Integer.valueOf(contractId), Integer.valueOf(0)).intValue());
            bbaCount = Integer.valueOf(bbaCount.intValue() + (isWorking ? 1 : -1));
            if (bbaCount.intValue() == 0) {
                this.bbaSubscriptionCounts.remove(Integer.valueOf(contractId));
            } else {
                this.bbaSubscriptionCounts.put(Integer.valueOf(contractId), bbaCount);
            }
            updateMarketDataSubscription(contractId);
        }
    }

    /**
     * Peers found in the working set are cancelled at once. Missing ones are queued when postpone
     * is set, or only logged otherwise.
     */
    public void cancelChainOrders(OrderStatus orderStatus, boolean postpone) {
        for (String coi : CompoundOrderUtils.getPeerOrderIds(orderStatus)) {
            OrderStatus os = this.workingOrderStatuses.get(coi);
            if (os != null) {
                cancelOrder(os);
            } else if (postpone) {
                this.postponedCancelIds.add(coi);
            } else {
                Log.warn("Other order in OCO chain was not found by id");
            }
        }
    }

    @Override
    public final void onOrderRequestReject(Proto.OrderRequestReject reject) {
        Log.warn(reject.toString());
        if (reject.hasTextMessage()) {
            for (ApiCallbacks listener : this.listeners) {
                listener.onMessageText("Order request rejected: " + reject.getTextMessage());
            }
        }
    }

    /**
     * Each trade in every FILL transaction becomes one onOrderFilled call, sent only for watched
     * contracts. Terminal statuses then drop the order from the working set whether or not the
     * contract is watched.
     */
    private void processOrderStatus(int contractId, OrderStatus orderStatus, String clOrderId) {
        if (this.subscribedContractIds.contains(Integer.valueOf(contractId))) {
            for (Proto.TransactionStatus transactionStatus : orderStatus.getTransactionStatusList()) {
                if (Proto.TransactionStatus.Status.valueOf(transactionStatus.getStatus()) == Proto.TransactionStatus.Status.FILL) {
                    for (Trade trade : transactionStatus.getTradeList()) {
                        for (ApiCallbacks listener : this.listeners) {
                            listener.onOrderFilled(contractId, clOrderId, trade.getPrice(), trade.getQty(),
                                    trade.getTradeUtcTime(), trade.getTradeId());
                        }
                    }
                }
            }
        }
        // A REJECTED status only reaches an assertion, which fails when assertions are enabled;
        // otherwise nothing happens.
        switch (OrderStatus.Status.valueOf(orderStatus.getStatus())) {
            case REJECTED:
                assert false;
                break;
            case CANCELLED:
            case DISCONNECTED:
            case EXPIRED:
                if (this.subscribedContractIds.contains(Integer.valueOf(contractId))) {
                    for (ApiCallbacks listener : this.listeners) {
                        listener.onOrderCancelled(contractId, clOrderId);
                    }
                }
                this.workingOrderStatuses.remove(clOrderId);
                return;
            case FILLED:
                if (this.subscribedContractIds.contains(Integer.valueOf(contractId))) {
                    for (ApiCallbacks listener : this.listeners) {
                        listener.onOrderNotice(contractId, clOrderId);
                    }
                }
                this.workingOrderStatuses.remove(clOrderId);
                break;
            default:
                break;
        }
    }

    /**
     * The order is stored whether or not its contract is watched; the accepted notice needs both
     * WORKING and a watched contract. Side 1 is passed as the buy flag.
     */
    private void notifyWorkingOrder(String clOrderId, OrderStatus orderStatus, OrderStatus.Status status, int contractId,
            Order order) {
        this.workingOrderStatuses.put(clOrderId, orderStatus);
        if (status == OrderStatus.Status.WORKING &&
                this.subscribedContractIds.contains(Integer.valueOf(contractId))) {
            for (ApiCallbacks listener : this.listeners) {
                listener.onOrderAccepted(contractId, clOrderId, (order.getSide() == 1),
                        getOrderPrice(order), orderStatus.getRemainingQty());
            }
        }
    }

    /**
     * Only REJECTED statuses whose order client id is a pending modify from this session are
     * reported. The message is the text of the last transaction status, or null when there are
     * none.
     */
    private void notifyRejectedOrder(Order order, OrderStatus.Status status, OrderStatus orderStatus, int contractId,
            String clOrderId) {
        String origClOrderId = order.getClOrderId();
        if (status == OrderStatus.Status.REJECTED && this.pendingClOrderIds.contains(origClOrderId)) {
            String message = null;
            int transactionIndex;
            if ((transactionIndex = orderStatus.getTransactionStatusList().size()) > 0) {
                message = orderStatus.getTransactionStatus(transactionIndex - 1).getTextMessage();
            }
            if (this.subscribedContractIds.contains(contractId)) {
                for (ApiCallbacks listener : this.listeners) {
                    listener.onOrderRejected(contractId, clOrderId, (order.getSide() == 1),
                            getOrderPrice(order), orderStatus.getRemainingQty(), message);
                }
            }
        }
    }

    @Override
    public final void onPositionStatus(PositionStatus newStatus) {
        int contractId = newStatus.getContractId();
        if (this.accountId != newStatus.getAccountId()) {
            return;
        }
        if (this.positionStatuses.containsKey(Integer.valueOf(contractId))) {
            PositionStatus oldStatus = this.positionStatuses.get(Integer.valueOf(contractId));
            PositionStatus.Builder mergedStatusBuilder = oldStatus.toBuilder();
            LinkedList<OpenPosition> mergedOpenPositions = new LinkedList<>(mergedStatusBuilder.getOpenPositionList());
            // totalQty ends as the sum of stored positions not replaced by this update. Old ids 1
            // (qty 2) and 2 (qty 3) with an update for id 2 give 2, so the stored short flag is
            // kept; an update covering both ids gives 0, so the new flag is taken.
            int totalQty = 0;
            for (OpenPosition op : mergedOpenPositions) {
                totalQty += op.getQty();
            }
            label:
            for (OpenPosition op : newStatus.getOpenPositionList()) {
                for (int i = 0; i < mergedOpenPositions.size(); i++) {
                    OpenPosition old = mergedOpenPositions.get(i);
                    // A position with a matching id is replaced in place; unmatched ones are
                    // appended after the loop.
                    if (old.getId() == op.getId()) {
                        totalQty -= old.getQty();
                        mergedOpenPositions.set(i, op);
                        continue label;
                    }
                }
                mergedOpenPositions.add(op);
            }
            mergedStatusBuilder.clearOpenPosition();
            mergedStatusBuilder.addAllOpenPosition(mergedOpenPositions);
            boolean zero = (totalQty == 0);
            mergePurchaseAndSalesGroups(mergedStatusBuilder, newStatus);
            if (zero) {
                mergedStatusBuilder.setIsShortOpenPosition(newStatus.getIsShortOpenPosition());
            }
            this.positionStatuses.put(Integer.valueOf(contractId), mergedStatusBuilder.build());
        } else {
            this.positionStatuses.put(Integer.valueOf(contractId), newStatus);
        }
        PositionStatus position = this.positionStatuses.get(Integer.valueOf(contractId));
        for (ApiCallbacks listener : this.listeners) {
            listener.onPositionStatus(position);
        }
        // Listeners have already seen zero-quantity entries; they are removed only from the stored
        // copy.
        PositionStatus.Builder builder = position.toBuilder();
        removeEmptyPositions(builder);
        this.positionStatuses.put(Integer.valueOf(contractId), builder.build());
        updateContractPosition(contractId);
    }

    /**
     * Keeps the original order of the remaining open positions.
     */
    private static void removeEmptyPositions(PositionStatus.Builder builder) {
        LinkedList<OpenPosition> mergedOpenPositions = new LinkedList<>(builder.getOpenPositionList());
        Iterator<OpenPosition> it = mergedOpenPositions.iterator();
        while (it.hasNext()) {
            OpenPosition op = it.next();
            if (op.getQty() == 0) {
                it.remove();
            }
        }
        builder.clearOpenPosition();
        builder.addAllOpenPosition(mergedOpenPositions);
    }

    /**
     * Groups with a matching id are replaced and new ones appended; stored groups are never
     * removed here.
     */
    private static void mergePurchaseAndSalesGroups(PositionStatus.Builder oldStatus, PositionStatus newStatus) {
        LinkedList<PurchaseAndSalesGroup> mergedGroups = new LinkedList<>(oldStatus.getPurchaseAndSalesGroupList());
        label:
        for (PurchaseAndSalesGroup group : newStatus.getPurchaseAndSalesGroupList()) {
            for (int i = 0; i < mergedGroups.size(); i++) {
                PurchaseAndSalesGroup old = mergedGroups.get(i);
                if (old.getId() == group.getId()) {
                    mergedGroups.set(i, group);
                    continue label;
                }
            }
            mergedGroups.add(group);
        }
        oldStatus.clearPurchaseAndSalesGroup();
        oldStatus.addAllPurchaseAndSalesGroup(mergedGroups);
    }

    /**
     * Sends listeners a summary for one contract: signed position size, average price, the
     * remaining quantity of working buy and sell orders, and today's quantity. It then moves the
     * contract into or out of the trades-level set.
     */
    private void updateContractPosition(final int contractId) {
        PositionStatus position = this.positionStatuses.get(contractId);
        int quantity = 0;
        int todayQty = 0;
        double averagePrice = Double.NaN;
        int workingBuyOrders = 0;
        int workingSellOrders = 0;
        for (OrderStatus os : this.workingOrderStatuses.values()) {
            assert os.hasOrder();
            if (!os.hasOrder() || os.getOrder().getContractId() != contractId) {
                continue;
            }
            // Sides other than BUY and SELL add to neither total.
            switch (Order.Side.valueOf(os.getOrder().getSide())) {
                case BUY:
                    workingBuyOrders += os.getRemainingQty();
                    break;
                case SELL:
                    workingSellOrders += os.getRemainingQty();
                    break;
            }
        }
        // The average is weighted by quantity: 2 at 100 and 1 at 103 give (200 + 103) / 3 = 101.
        // It stays NaN when there are no open positions, and a short position makes the quantity
        // negative.
        if (position != null) {
            for (OpenPosition op : position.getOpenPositionList()) {
                if (Double.isNaN(averagePrice)) {
                    averagePrice = 0.0D;
                }
                averagePrice += (op.getPrice() * op.getQty());
                quantity += op.getQty();
                if (op.getStatementDate() > this.statementDate) {
                    todayQty += op.getQty();
                }
            }
            averagePrice /= quantity;
            if (position.getIsShortOpenPosition()) {
                quantity = -quantity;
            }
        }
        for (ApiCallbacks listener : this.listeners) {
            listener.onPriceLevel(contractId, quantity, averagePrice, workingBuyOrders, workingSellOrders, todayQty);
        }
        // The set's add and remove return values mean the level is recomputed only when a contract
        // gains or loses a nonzero position.
        if (quantity == 0) {
            if (this.tradeSubscribedIds.remove(Integer.valueOf(contractId))) {
                updateMarketDataSubscription(contractId);
            }
        } else if (this.tradeSubscribedIds.add(Integer.valueOf(contractId))) {
            updateMarketDataSubscription(contractId);
        }
    }

    @Override
    public final void onContractMetadata(ContractMetadata meta) {
        this.contractMetadataById.put(meta.getContractId(), meta);
        for (ApiCallbacks listener : this.listeners) {
            listener.onContractMetadata(meta);
        }
    }

    /**
     * The fresh uuid client id has no "|" prefix, so getBracketParentId treats the order as
     * unchained. No price is set here, so callers must add the prices their order type needs.
     */
    Order.Builder newOrderBuilder(int contractId, boolean isBuy, int quantity) {
        return Proto.Order.newBuilder()
            .setAccountId(this.accountId)
            .setWhenUtcTime(System.currentTimeMillis() / 1000)
            .setContractId(contractId)
            .setClOrderId(UUID.randomUUID().toString())
            .setDuration(2)
            .setSide(isBuy ? 1 : 2)
            .setQty(quantity)
            .setIsManual(false);
    }

    /**
     * Stop price wins over limit. Integer.MIN_VALUE is passed on when the order has neither.
     */
    private static int getOrderPrice(Order order) {
        if (order.hasStopPrice()) {
            return order.getStopPrice();
        }
        if (order.hasLimitPrice()) {
            return order.getLimitPrice();
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Picks the highest level that applies: depth for watched contracts, best bid/ask for
     * contracts in the working-order count, trades for contracts with a position, else none. A
     * contract with one working order and a position but not watched gets TRADES_BBA.
     */
    void updateMarketDataSubscription(int contractId) {
        MarketDataSubscription.Level desiredLevel = MarketDataSubscription.Level.NONE;
        if (this.subscribedContractIds.contains(Integer.valueOf(contractId))) {
            desiredLevel = MarketDataSubscription.Level.TRADES_BBA_DOM;
        } else if (this.bbaSubscriptionCounts.containsKey(Integer.valueOf(contractId))) {
            desiredLevel = MarketDataSubscription.Level.TRADES_BBA;
        } else if (this.tradeSubscribedIds.contains(Integer.valueOf(contractId))) {
            desiredLevel = MarketDataSubscription.Level.TRADES;
        }
        // A contract never requested has no recorded level, so even NONE is sent the first time.
        // The level is recorded even when disconnected, so it is not resent until logon clears the
        // map.
        if (!desiredLevel.equals(this.subscriptionLevels.get(Integer.valueOf(contractId)))) {
            if (this.connection.isConnected()) {
                Log.debug("sending MarketDataSubscription: { contract_id=" + contractId + " level=" + desiredLevel + " }");
                Proto.MarketDataSubscription subscription = Proto.MarketDataSubscription.newBuilder()
                        .setContractId(contractId)
                        .setLevel(desiredLevel.getNumber())
                        .build();
                Proto.ClientMsg clientMsg = Proto.ClientMsg.newBuilder().addMarketDataSubscription(subscription).build();
                this.connection.client.sendMessage(clientMsg);
            }
            this.subscriptionLevels.put(Integer.valueOf(contractId), desiredLevel);
            // History is requested each time a contract reaches depth. Time and sales starts
            // 3,600,000 ms (one hour) back and time bars 604,800,000 ms (seven days) back, both
            // less serverTimeOffset.
            if (desiredLevel == MarketDataSubscription.Level.TRADES_BBA_DOM) {
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                long timeAndSalesFrom = cal.getTimeInMillis() - 3600000L - this.serverTimeOffset;
                if (this.connection.isConnected()) {
                    Log.debug("sending TimeAndSalesRequest: { contract_id=" + contractId + " }");
                    Proto.TimeAndSalesRequest request = Proto.TimeAndSalesRequest.newBuilder()
                            .setRequestId(++this.connection.lastRequestId)
                            .setRequestType(1)
                            .setTimeAndSalesParameters(Proto.TimeAndSalesParameters.newBuilder()
                                    .setContractId(contractId)
                                    .setFromUtcTime(timeAndSalesFrom)
                                    .setLevel(1))
                            .build();
                    Proto.ClientMsg clientMsg = Proto.ClientMsg.newBuilder().addTimeAndSalesRequest(request).build();
                    // The request is stored under its new id before sending, so the reply can be
                    // matched back to its contract in onTimeAndSales.
                    this.connection.dispatcher.timeAndSalesRequests.put(request.getRequestId(), request);
                    this.connection.client.sendMessage(clientMsg);
                }
                long timeBarFrom = cal.getTimeInMillis() - 604800000L - this.serverTimeOffset;
                if (this.connection.isConnected()) {
                    Log.debug("sending TimeBarRequest: { contract_id=" + contractId + " }");
                    Proto.TimeBarRequest request = Proto.TimeBarRequest.newBuilder()
                            .setRequestId(++this.connection.lastRequestId)
                            .setRequestType(1)
                            .setTimeBarParameters(Proto.TimeBarParameters.newBuilder()
                                    .setContractId(contractId)
                                    .setFromUtcTime(timeBarFrom)
                                    .setBarUnit(6))
                            .build();
                    Proto.ClientMsg clientMsg = Proto.ClientMsg.newBuilder().addTimeBarRequest(request).build();
                    // Stored under its id before sending, like the time and sales request, so
                    // onTimeBar can find the contract.
                    this.connection.dispatcher.timeBarRequests.put(request.getRequestId(), request);
                    this.connection.client.sendMessage(clientMsg);
                }
            }
        }
    }

    /**
     * Returns a new list, so the caller can iterate it while the working map keeps changing.
     */
    final Iterable<OrderStatus> getWorkingOrdersForContract(int contractId) {
        List<OrderStatus> result = new ArrayList<>();
        for (OrderStatus os : this.workingOrderStatuses.values()) {
            assert os.hasOrder();
            if (os.getOrder().getContractId() != contractId) {
                continue;
            }
            result.add(os);
        }
        return result;
    }

    // Price offsets for a chain's child orders, keyed by the client order id of the price modification.
    final class ChainAdjustments {
        /**
         * Entries are added by modifyOrderPricesWithChain and removed in onOrderStatus once the
         * offset has been applied.
         */
        final HashMap<String, Integer> offsetsByClOrderId = new HashMap<>();
    }
}

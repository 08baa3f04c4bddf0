// Part of the stand-in for CQG's WebAPI server (see CqgServer): one account per user of one brokerage, and its orders,
// positions and balance. New orders are checked (account, contract, quantity, prices present and on the tick), then
// work against CqgMarket's book: market orders and marketable limits fill at the best opposite price, resting limits
// fill once the market reaches them, stops trigger on the last trade; FAK/FOK orders that cannot fill at once expire.
// Compound orders: OPO (type 1) works its first entry and places the others once it fills (held ones are SUSPENDED,
// and cancelled with it); OCO (type 2) cancels the other entries once one fills. Orders can be modified (price,
// quantity) and cancelled while working or held. Fills make FIFO lots of the position; closing them realizes P&L.
package stubs.cqg;

import com.cqg.webapi.Proto;
import com.cqg.webapi.Proto.AccountsReport;
import com.cqg.webapi.Proto.CompoundOrder;
import com.cqg.webapi.Proto.CompoundOrderEntry;
import com.cqg.webapi.Proto.CompoundOrderStructure;
import com.cqg.webapi.Proto.CompoundOrderStructureEntry;
import com.cqg.webapi.Proto.LastStatementBalancesReport;
import com.cqg.webapi.Proto.OrderStatus;
import com.cqg.webapi.Proto.PositionStatus;
import com.cqg.webapi.Proto.ServerMsg;
import com.cqg.webapi.Proto.TransactionStatus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CqgTrading {

    private static final int BROKERAGE_ID = 7;
    private static final double START_BALANCE = 100000.0;
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final int WORKING = OrderStatus.Status.WORKING_VALUE, SUSPENDED = OrderStatus.Status.SUSPENDED_VALUE;
    private static final int OPO = 1, OCO = 2;

    static final class Lot {
        final int id;
        int qty;
        final double price;

        Lot(int id, int qty, double price) {
            this.id = id;
            this.qty = qty;
            this.price = price;
        }
    }

    static final class Position {
        boolean isShort;
        final List<Lot> lots = new ArrayList<>();
        final List<Proto.PurchaseAndSalesGroup> groups = new ArrayList<>();
    }

    static final class Account {
        final int id;
        final String user;
        final Map<Integer, Position> positions = new LinkedHashMap<>();

        Account(int id, String user) {
            this.id = id;
            this.user = user;
        }
    }

    /** A compound order: its entries are Orders or Groups. */
    static final class Group {
        final int type;
        final List<Object> entries = new ArrayList<>();
        Group parent;

        Group(int type) {
            this.type = type;
        }
    }

    static final class Order {
        final String id;
        final Proto.Order.Builder order;
        int status;
        int filled;
        long fillValue;
        boolean triggered;
        Group group;

        Order(String id, Proto.Order order) {
            this.id = id;
            this.order = order.toBuilder();
        }

        boolean isLive() {
            return status == WORKING || status == SUSPENDED;
        }
    }

    private final CqgServer server;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private int nextOrder = 1, nextLot = 1, nextGroup = 1, nextTrade = 1;

    CqgTrading(CqgServer server) {
        this.server = server;
    }

    void openAccount(String user) {
        accounts.put(user, new Account(1001 + accounts.size(), user));
    }

    boolean isAccountOf(String user, int accountId) {
        return accounts.containsKey(user) && accounts.get(user).id == accountId;
    }

    private static long today() {
        return Math.floorDiv(System.currentTimeMillis(), DAY) * DAY;
    }

    AccountsReport accounts(String user) {
        Account account = accounts.get(user);
        return AccountsReport.newBuilder().addBrokerage(Proto.Brokerage.newBuilder().setId(BROKERAGE_ID)
                .setName("Stand-in brokerage").addSalesSeries(Proto.SalesSeries.newBuilder()
                        .addAccount(Proto.Account.newBuilder().setAccountId(account.id)
                                .setBrokerageAccountId("SIM" + account.id).setName(user)))).build();
    }

    LastStatementBalancesReport balances(String user) {
        Account account = accounts.get(user);
        return LastStatementBalancesReport.newBuilder().addBalance(Proto.Balance.newBuilder().setId(account.id)
                .setAccountId(account.id).setCurrency("USD").setStatementDate(today() - DAY)
                .setBalance(START_BALANCE).setMvo(0)).build();
    }

    Proto.CurrencyRatesReport currencyRates() {
        return Proto.CurrencyRatesReport.newBuilder().addBrokerageCurrencyRates(Proto.BrokerageCurrencyRates.newBuilder()
                .setBrokerageId(BROKERAGE_ID).setMasterCurrency("USD")
                .addCurrencyRate(Proto.CurrencyRate.newBuilder().setCurrency("EUR").setRate(1.08))).build();
    }

    /** Live orders and positions of the account, then the completion. */
    ServerMsg snapshot(int accountId) {
        ServerMsg.Builder message = ServerMsg.newBuilder();
        for (Order order : orders.values()) {
            if (order.order.getAccountId() == accountId && order.isLive()) {
                message.addOrderStatus(status(order, null));
            }
        }
        for (Account account : accounts.values()) {
            if (account.id != accountId) {
                continue;
            }
            for (Map.Entry<Integer, Position> entry : account.positions.entrySet()) {
                PositionStatus.Builder status = positionStatus(account, entry.getKey(), entry.getValue());
                entry.getValue().lots.forEach(lot -> status.addOpenPosition(openPosition(lot)));
                message.addPositionStatus(status.addAllPurchaseAndSalesGroup(entry.getValue().groups));
            }
        }
        return message.addTradeSnapshotCompletion(Proto.TradeSnapshotCompletion.getDefaultInstance()).build();
    }

    void handle(String user, Proto.OrderRequest request) {
        Account account = accounts.get(user);
        if (request.hasNewOrder()) {
            Order order = add(request.getNewOrder().getOrder(), null);
            String error = check(user, order.order);
            if (error != null) {
                reject(order, error);
            } else {
                activate(order);
            }
        } else if (request.hasNewCompoundOrder()) {
            Group top = add(request.getNewCompoundOrder().getCompoundOrder(), null);
            List<Order> leaves = new ArrayList<>();
            leaves(top, leaves);
            String error = null;
            for (Order order : leaves) {
                error = error != null ? error : check(user, order.order);
            }
            if (error != null) {
                for (Order order : leaves) {
                    reject(order, error);
                }
                return;
            }
            List<Order> active = new ArrayList<>();
            startsActive(top, active);
            for (Order order : leaves) {
                if (!active.contains(order)) {
                    order.status = SUSPENDED;
                    send(order, null);
                }
            }
            activate(top);
        } else if (request.hasModifyOrder()) {
            Proto.ModifyOrder modify = request.getModifyOrder();
            Order order = live(account, modify.getOrderId(), modify.getOrigClOrderId());
            if (order == null) {
                return;
            }
            int tick = server.market.contract(order.order.getContractId()).tick;
            if ((modify.hasLimitPrice() && modify.getLimitPrice() % tick != 0)
                    || (modify.hasStopPrice() && modify.getStopPrice() % tick != 0)) {
                requestReject(account, "Price is not a multiple of the tick size");
                return;
            }
            if (modify.hasQty() && modify.getQty() <= order.filled) {
                requestReject(account, "Quantity is not above the filled quantity");
                return;
            }
            order.order.setClOrderId(modify.getClOrderId());
            if (modify.hasLimitPrice()) {
                order.order.setLimitPrice(modify.getLimitPrice());
            }
            if (modify.hasStopPrice()) {
                order.order.setStopPrice(modify.getStopPrice());
            }
            if (modify.hasQty()) {
                order.order.setQty(modify.getQty());
            }
            send(order, null);
            if (order.status == WORKING) {
                match(order);
            }
        } else if (request.hasCancelOrder()) {
            Proto.CancelOrder cancel = request.getCancelOrder();
            Order order = live(account, cancel.getOrderId(), cancel.getOrigClOrderId());
            if (order != null) {
                order.order.setClOrderId(cancel.getClOrderId());
                cancel(order);
            }
        }
    }

    private Order add(Proto.Order order, Group group) {
        Order added = new Order("O" + nextOrder++, order);
        added.group = group;
        orders.put(added.id, added);
        return added;
    }

    private Group add(CompoundOrder compound, Group parent) {
        Group group = new Group(compound.getType());
        group.parent = parent;
        for (CompoundOrderEntry entry : compound.getCompoundOrderEntryList()) {
            group.entries.add(entry.hasOrder() ? add(entry.getOrder(), group) : add(entry.getCompoundOrder(), group));
        }
        return group;
    }

    private static void leaves(Object entry, List<Order> result) {
        if (entry instanceof Order) {
            result.add((Order) entry);
        } else {
            ((Group) entry).entries.forEach(e -> leaves(e, result));
        }
    }

    /** The orders that work as soon as the compound is placed: the first entry of an OPO, every entry of an OCO. */
    private static void startsActive(Object entry, List<Order> result) {
        if (entry instanceof Order) {
            result.add((Order) entry);
        } else {
            Group group = (Group) entry;
            for (Object e : group.type == OPO ? group.entries.subList(0, 1) : group.entries) {
                startsActive(e, result);
            }
        }
    }

    private String check(String user, Proto.Order.Builder order) {
        CqgMarket.Contract contract = server.market.contract(order.getContractId());
        int type = order.getOrderType();
        if (!isAccountOf(user, order.getAccountId())) {
            return "Unknown account " + order.getAccountId();
        } else if (contract == null) {
            return "Unknown contract " + order.getContractId();
        } else if (order.getQty() <= 0) {
            return "Order quantity must be positive";
        } else if ((type == 2 || type == 4) && !order.hasLimitPrice()) {
            return "Limit price is missing";
        } else if ((type == 3 || type == 4) && !order.hasStopPrice()) {
            return "Stop price is missing";
        } else if (order.getLimitPrice() % contract.tick != 0 || order.getStopPrice() % contract.tick != 0) {
            return "Price is not a multiple of the tick size";
        }
        return null;
    }

    private Order live(Account account, String orderId, String origClOrderId) {
        Order order = orders.get(orderId);
        if (order == null || order.order.getAccountId() != account.id) {
            requestReject(account, "Order " + orderId + " not found");
        } else if (!order.isLive()) {
            requestReject(account, "Order " + orderId + " is not working");
        } else if (!order.order.getClOrderId().equals(origClOrderId)) {
            requestReject(account, "Order " + orderId + ": original client order id does not match");
        } else {
            return order;
        }
        return null;
    }

    private void requestReject(Account account, String text) {
        server.sendToAccount(account.id, ServerMsg.newBuilder()
                .addOrderRequestReject(Proto.OrderRequestReject.newBuilder().setTextMessage(text)).build());
    }

    private void reject(Order order, String text) {
        order.status = OrderStatus.Status.REJECTED_VALUE;
        send(order, TransactionStatus.newBuilder().setStatus(TransactionStatus.Status.REJECT_VALUE).setTextMessage(text).build());
    }

    private void activate(Object entry) {
        if (entry instanceof Order) {
            Order order = (Order) entry;
            if (order.status != 0 && !order.isLive()) {
                // filled, cancelled or rejected meanwhile (an OCO twin filled first)
                return;
            }
            order.status = WORKING;
            send(order, null);
            match(order);
            int duration = order.order.getDuration();
            if (order.status == WORKING && (duration == Proto.Order.Duration.FAK_VALUE || duration == Proto.Order.Duration.FOK_VALUE)) {
                order.status = OrderStatus.Status.EXPIRED_VALUE;
                send(order, null);
            }
        } else {
            Group group = (Group) entry;
            for (Object e : group.type == OPO ? group.entries.subList(0, 1) : new ArrayList<>(group.entries)) {
                activate(e);
            }
        }
    }

    private void cancel(Object entry) {
        if (entry instanceof Order) {
            Order order = (Order) entry;
            if (!order.isLive()) {
                return;
            }
            order.status = OrderStatus.Status.CANCELLED_VALUE;
            send(order, null);
            Group group = order.group;
            if (group != null && group.type == OPO && group.entries.get(0) == order) {
                group.entries.subList(1, group.entries.size()).forEach(this::cancel);
            }
        } else {
            ((Group) entry).entries.forEach(this::cancel);
        }
    }

    /** Working orders of the contract meet the market as it is now. */
    void onMarket(CqgMarket.Contract contract) {
        for (Order order : new ArrayList<>(orders.values())) {
            if (order.status == WORKING && order.order.getContractId() == contract.id()) {
                match(order);
            }
        }
    }

    private void match(Order order) {
        CqgMarket.Contract contract = server.market.contract(order.order.getContractId());
        boolean buy = order.order.getSide() == Proto.Order.Side.BUY_VALUE;
        int bid = server.market.bestBid(contract), ask = server.market.bestAsk(contract);
        int type = order.order.getOrderType();
        if ((type == 3 || type == 4) && !order.triggered) {
            int last = contract.last != null ? contract.last : buy ? ask : bid;
            order.triggered = buy ? last >= order.order.getStopPrice() : last <= order.order.getStopPrice();
            if (!order.triggered) {
                return;
            }
        }
        if (type == 1 || type == 3) {
            fill(order, buy ? ask : bid);
        } else if (buy ? ask <= order.order.getLimitPrice() : bid >= order.order.getLimitPrice()) {
            fill(order, buy ? ask : bid);
        }
    }

    private void fill(Order order, int price) {
        CqgMarket.Contract contract = server.market.contract(order.order.getContractId());
        int qty = order.order.getQty() - order.filled;
        order.filled += qty;
        order.fillValue += (long) price * qty;
        order.status = OrderStatus.Status.FILLED_VALUE;
        send(order, TransactionStatus.newBuilder().setStatus(TransactionStatus.Status.FILL_VALUE)
                .addTrade(Proto.Trade.newBuilder().setTradeId("T" + nextTrade++).setTradeUtcTime(server.now())
                        .setPrice(price).setQty(qty)).build());
        server.market.printTrade(contract, price, qty);
        for (Account account : accounts.values()) {
            if (account.id == order.order.getAccountId()) {
                position(account, contract, order.order.getSide() == Proto.Order.Side.BUY_VALUE, qty,
                        price * contract.metadata.getCorrectPriceScale());
            }
        }
        // compound consequences, from the order up
        Object child = order;
        for (Group group = order.group; group != null; child = group, group = group.parent) {
            if (group.type == OPO && group.entries.get(0) == child) {
                new ArrayList<>(group.entries.subList(1, group.entries.size())).forEach(this::activate);
            } else if (group.type == OCO) {
                for (Object other : group.entries) {
                    if (other != child) {
                        cancel(other);
                    }
                }
            }
        }
    }

    private void position(Account account, CqgMarket.Contract contract, boolean buy, int qty, double price) {
        Position position = account.positions.computeIfAbsent(contract.id(), id -> new Position());
        PositionStatus.Builder update = positionStatus(account, contract.id(), position);
        int left = qty;
        if (!position.lots.isEmpty() && position.isShort == buy) {
            Proto.PurchaseAndSalesGroup.Builder group = Proto.PurchaseAndSalesGroup.newBuilder().setId(nextGroup++);
            double realized = 0;
            double valuePerPrice = contract.metadata.getTickValue() / contract.metadata.getTickSize();
            while (left > 0 && !position.lots.isEmpty()) {
                Lot lot = position.lots.get(0);
                int matched = Math.min(lot.qty, left);
                lot.qty -= matched;
                left -= matched;
                realized += (buy ? lot.price - price : price - lot.price) * matched * valuePerPrice;
                group.addMatchedTrade(Proto.MatchedTrade.newBuilder().setQty(matched).setStatementDate(today()));
                update.addOpenPosition(openPosition(lot));
                if (lot.qty == 0) {
                    position.lots.remove(0);
                }
            }
            position.groups.add(group.setRealizedProfitLoss(realized).build());
            update.addPurchaseAndSalesGroup(group);
        }
        if (left > 0) {
            if (position.lots.isEmpty()) {
                position.isShort = !buy;
            }
            Lot lot = new Lot(nextLot++, left, price);
            position.lots.add(lot);
            update.addOpenPosition(openPosition(lot));
        }
        update.setIsShortOpenPosition(position.isShort);
        server.sendToAccount(account.id, ServerMsg.newBuilder().addPositionStatus(update).build());
    }

    private PositionStatus.Builder positionStatus(Account account, int contractId, Position position) {
        return PositionStatus.newBuilder().setAccountId(account.id).setContractId(contractId)
                .setIsShortOpenPosition(position.isShort)
                .setContractMetadata(server.market.contract(contractId).metadata);
    }

    private static Proto.OpenPosition openPosition(Lot lot) {
        return Proto.OpenPosition.newBuilder().setId(lot.id).setQty(lot.qty).setPrice(lot.price)
                .setStatementDate(today()).build();
    }

    private void send(Order order, TransactionStatus transaction) {
        server.sendToAccount(order.order.getAccountId(), ServerMsg.newBuilder().addOrderStatus(status(order, transaction)).build());
    }

    private OrderStatus status(Order order, TransactionStatus transaction) {
        OrderStatus.Builder status = OrderStatus.newBuilder()
                .setStatus(order.status)
                .setOrderId(order.id)
                .setChainOrderId(order.id)
                .setStatusUtcTime(server.now())
                .setFillQty(order.filled)
                .setAvgFillPrice(order.filled == 0 ? 0 : (int) Math.round((double) order.fillValue / order.filled))
                .setRemainingQty(order.isLive() ? order.order.getQty() - order.filled : 0)
                .setOrder(order.order.build());
        CqgMarket.Contract contract = server.market.contract(order.order.getContractId());
        if (contract != null) {
            status.addContractMetadata(contract.metadata);
        }
        if (transaction != null) {
            status.addTransactionStatus(transaction);
        }
        if (order.group != null) {
            Group top = order.group;
            while (top.parent != null) {
                top = top.parent;
            }
            status.setCompoundOrderStructure(structure(top));
        }
        return status.build();
    }

    private static CompoundOrderStructure structure(Group group) {
        CompoundOrderStructure.Builder structure = CompoundOrderStructure.newBuilder().setType(group.type);
        for (Object entry : group.entries) {
            structure.addCompoundOrderEntry(entry instanceof Order
                    ? CompoundOrderStructureEntry.newBuilder().setChainOrderId(((Order) entry).id)
                    : CompoundOrderStructureEntry.newBuilder().setCompoundOrderStructure(structure((Group) entry)));
        }
        return structure.build();
    }
}

// Stand-in for the vendor side behind the .NET bridge (jni4net and BookMapAdapters.j4n.dll with the vendor programs
// and SDKs behind it: the OEC/S5 API, TransAct, TT X_TRADER, NinjaTrader with its "Bookmap xRay" indicator), none of
// which can run here. Common part of the four stand-ins that bookmap.adapter.ProvidersFactory creates: a small market
// of its own (two futures, ten levels a side in ticks, trades now and then that take the best level and move the
// book) and the orders sent to it (market, limit, stop and stop-limit orders; DAY/GTC rest, IOC/FOK that cannot fill
// at once are cancelled; limits fill once the opposite best price reaches them, stops trigger on the opposite best
// price; oco and oso chains; for S5, take-profit/stop-loss children placed at the fill). It works on one thread of its own
// ("the vendor's side") and reports through the subclass, which speaks to the listener the adapter gave it.
package stubs.netbridge;

import bookmap.adapter.IProviderBase;
import bookmap.adapter.InstrumentResolutionRequest;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class VendorStandIn implements IProviderBase {
    /** The login the stand-ins accept. */
    public static volatile String user = "demo";
    public static volatile String password = "demo";
    /** Set through ProvidersFactory: raw-data recording (one line per event to VENDOR-raw-data.txt) and its folder. */
    public static volatile boolean recordRawData;
    public static volatile String applicationFolder = ".";

    static final int LEVELS = 10;
    static final String WORKING = "WORKING", SUSPENDED = "SUSPENDED", FILLED = "FILLED", CANCELLED = "CANCELLED",
            REJECTED = "REJECTED";
    private static final AtomicInteger nextId = new AtomicInteger(1);

    /** One contract of the market: its book in ticks, best levels first. */
    protected static final class Contract {
        final String symbol, exchange, type, fullName;
        final double pips, multiplier;
        double last;
        final TreeMap<Integer, Integer> bids = new TreeMap<>(Collections.reverseOrder()), asks = new TreeMap<>();
        boolean streaming;

        Contract(String symbol, String exchange, String type, String fullName, double pips, double multiplier,
                int bestAsk) {
            this.symbol = symbol;
            this.exchange = exchange;
            this.type = type;
            this.fullName = fullName;
            this.pips = pips;
            this.multiplier = multiplier;
            bids.put(bestAsk - 1, 5);
            asks.put(bestAsk, 5);
        }
    }

    /** One order; prices as sent (not in ticks), NaN where the type has none. */
    protected static final class Order {
        final String id, clientId, duration;
        final Contract contract;
        final boolean isBuy;
        String type, status;
        double limit, stop, averagePrice;
        int size, filled, takeProfit, stopLoss;
        String takeProfitClientId, stopLossClientId;
        boolean triggered, reported;
        List<Order> ocoGroup = new ArrayList<>();
        final List<Order> heldUntilFill = new ArrayList<>();

        Order(String id, Contract contract, String clientId, boolean isBuy, double limit, double stop, int size,
                String duration) {
            this.id = id;
            this.contract = contract;
            this.clientId = clientId;
            this.isBuy = isBuy;
            this.limit = limit;
            this.stop = stop;
            this.size = size;
            this.duration = duration;
            type = Double.isNaN(stop) ? (Double.isNaN(limit) ? "MKT" : "LMT") : (Double.isNaN(limit) ? "STP" : "STP_LMT");
        }

        boolean active() {
            return status.equals(WORKING) || status.equals(SUSPENDED);
        }
    }

    protected final Map<String, Contract> contracts = new LinkedHashMap<>();
    protected final Map<String, Order> orders = new LinkedHashMap<>();
    protected final Random random = new Random();
    protected boolean loggedOn;
    /** Whether the vendor places take-profit/stop-loss children itself (else the offsets sent are not used). */
    protected boolean brackets;
    private final String name;
    private Writer rawData;
    private final ScheduledExecutorService vendorThread;

    protected VendorStandIn(String name) {
        this.name = name;
        for (Contract contract : List.of(
                new Contract("ESZ5", "CME", "FUTURE", "E-mini S&P 500 Dec 2025", 0.25, 50, 24000),
                new Contract("CLZ5", "NYMEX", "FUTURE", "Crude Oil Dec 2025", 0.01, 1000, 6000))) {
            refill(contract);
            contracts.put(alias(contract), contract);
        }
        vendorThread = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, name + " stand-in");
            thread.setDaemon(true);
            return thread;
        });
        vendorThread.scheduleWithFixedDelay(() -> guarded(this::step), 100, 100, TimeUnit.MILLISECONDS);
    }

    /** The alias the adapter knows the contract by. */
    protected String alias(Contract contract) {
        return contract.symbol;
    }

    protected abstract void logon(boolean ok);

    /** contract null: not resolved. */
    protected abstract void resolved(InstrumentResolutionRequest request, Contract contract);

    /** The book changed from these old levels (empty: send it all). */
    protected abstract void depth(Contract contract, Map<Integer, Integer> oldBids, Map<Integer, Integer> oldAsks);

    protected abstract void trade(Contract contract, int price, int size, boolean buyerAggressor);

    protected abstract void orderChanged(Order order);

    protected abstract void executed(Order order, int size, double price, String executionId);

    /** Runs on the vendor's thread, after what was asked before. */
    protected void later(Runnable task) {
        if (!vendorThread.isShutdown()) {
            vendorThread.execute(() -> guarded(task));
        }
    }

    private void guarded(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    protected void connect(String user, String password) {
        later(() -> {
            loggedOn = VendorStandIn.user.equals(user) && VendorStandIn.password.equals(password);
            raw("logon " + user + " " + loggedOn);
            logon(loggedOn);
        });
    }

    protected void raw(String line) {
        if (!recordRawData) {
            return;
        }
        try {
            if (rawData == null) {
                rawData = new FileWriter(Paths.get(applicationFolder, name + "-raw-data.txt").toFile(), true);
            }
            rawData.write(System.currentTimeMillis() + " " + line + "\n");
            rawData.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void TryToResolveInstrumentByName(InstrumentResolutionRequest request) {
        later(() -> {
            Contract found = null;
            for (Contract contract : contracts.values()) {
                if (loggedOn && contract.symbol.equals(request.getSymbol())
                        && (request.getExchange() == null || request.getExchange().equals(contract.exchange))
                        && (request.getType() == null || request.getType().equals(contract.type))) {
                    found = contract;
                }
            }
            resolved(request, found);
            if (found != null) {
                found.streaming = true;
                depth(found, Map.of(), Map.of());
            }
        });
    }

    @Override
    public void unsubscribe(String alias) {
        later(() -> contracts.get(alias).streaming = false);
    }

    private Order order(String alias, String clientId, boolean isBuy, double limitPrice, double stopPrice,
            int takeProfitOffset, int stopLossOffset, String takeProfitClientId, String stopLossClientId, int size,
            String duration) {
        Order order = new Order(name + "-" + nextId.getAndIncrement(), contracts.get(alias), clientId, isBuy,
                limitPrice, stopPrice, size, duration);
        order.takeProfit = takeProfitOffset;
        order.stopLoss = stopLossOffset;
        order.takeProfitClientId = takeProfitClientId;
        order.stopLossClientId = stopLossClientId;
        return order;
    }

    @Override
    public String send_order(String alias, String clientId, boolean isBuy, double limitPrice, double stopPrice,
            int trailingStep, int takeProfitOffset, int stopLossOffset, String takeProfitClientId,
            String stopLossClientId, int stopLossTrailingStep, int size, String duration) {
        Order order = order(alias, clientId, isBuy, limitPrice, stopPrice, takeProfitOffset, stopLossOffset,
                takeProfitClientId, stopLossClientId, size, duration);
        later(() -> {
            place(order, WORKING);
            match(order);
        });
        return order.id;
    }

    @Override
    public void sendChain(String chainType, String[] aliases, String[] clientIds, boolean[] isBuy,
            double[] limitPrices, double[] stopPrices, int[] trailingSteps, int[] takeProfitOffsets,
            int[] stopLossOffsets, String[] takeProfitClientIds, String[] stopLossClientIds,
            int[] stopLossTrailingSteps, int[] sizes, String[] durations) {
        List<Order> chain = new ArrayList<>();
        for (int i = 0; i < aliases.length; i++) {
            chain.add(order(aliases[i], clientIds[i], isBuy[i], limitPrices[i], stopPrices[i], takeProfitOffsets[i],
                    stopLossOffsets[i], takeProfitClientIds[i], stopLossClientIds[i], sizes[i], durations[i]));
        }
        later(() -> {
            boolean oco = chainType.equals("oco");
            for (Order order : chain) {
                if (oco) {
                    order.ocoGroup = chain;
                } else if (order != chain.get(0)) {
                    chain.get(0).heldUntilFill.add(order);
                }
                place(order, oco || order == chain.get(0) ? WORKING : SUSPENDED);
            }
            chain.forEach(this::match);
        });
    }

    private void place(Order order, String status) {
        orders.put(order.id, order);
        boolean valid = order.contract != null && order.size > 0
                && (order.type.equals("MKT") || order.type.equals("STP") || order.limit > 0)
                && (order.type.equals("MKT") || order.type.equals("LMT") || order.stop > 0);
        order.status = loggedOn && valid ? status : REJECTED;
        changed(order);
    }

    private void changed(Order order) {
        raw("order " + order.id + " " + order.contract.symbol + " " + (order.isBuy ? "buy " : "sell ") + order.type
                + " " + order.status + " " + order.limit + " " + order.stop + " " + order.filled + "/" + order.size);
        orderChanged(order);
        order.reported = true;
    }

    @Override
    public void cancel_order(String alias, String orderId) {
        later(() -> cancel(orders.get(orderId)));
    }

    private void cancel(Order order) {
        if (order.active()) {
            order.status = CANCELLED;
            changed(order);
            order.heldUntilFill.forEach(this::cancel);
            order.ocoGroup.forEach(this::cancel);
        }
    }

    @Override
    public void ModifyOrderPrice(String alias, String orderId, double stopPrice, double limitPrice) {
        later(() -> {
            Order order = orders.get(orderId);
            if (order.active()) {
                order.limit = Double.isNaN(order.limit) || Double.isNaN(limitPrice) ? order.limit : limitPrice;
                order.stop = Double.isNaN(order.stop) || Double.isNaN(stopPrice) ? order.stop : stopPrice;
                changed(order);
                match(order);
            }
        });
    }

    @Override
    public void ModifyOrderToMarket(String alias, String orderId, int offset) {
        later(() -> {
            Order order = orders.get(orderId);
            if (order.active()) {
                order.type = "MKT";
                order.limit = order.stop = Double.NaN;
                changed(order);
                match(order);
            }
        });
    }

    @Override
    public void ModifyOrderSize(String alias, String orderId, int size) {
        later(() -> {
            Order order = orders.get(orderId);
            if (order.active() && size > order.filled) {
                order.size = size;
                changed(order);
            }
        });
    }

    @Override
    public void fini() {
        vendorThread.shutdownNow();
    }

    /** Fills a working order that the book allows, triggers stops; IOC/FOK that cannot fill go. */
    private void match(Order order) {
        if (!order.status.equals(WORKING)) {
            return;
        }
        Contract contract = order.contract;
        int opposite = order.isBuy ? contract.asks.firstKey() : contract.bids.firstKey();
        if (order.type.startsWith("STP") && !order.triggered) {
            long stop = Math.round(order.stop / contract.pips);
            if (order.isBuy ? opposite < stop : opposite > stop) {
                return;
            }
            order.triggered = true;
            changed(order);
        }
        long limit = Math.round(order.limit / contract.pips);
        if (order.type.equals("MKT") || order.type.equals("STP") || (order.isBuy ? opposite <= limit : opposite >= limit)) {
            fill(order, opposite * contract.pips);
        } else if (Objects.equals(order.duration, "IOC") || Objects.equals(order.duration, "FOK")) {
            cancel(order);
        }
    }

    private void fill(Order order, double price) {
        int size = order.size - order.filled;
        order.averagePrice = (order.averagePrice * order.filled + price * size) / order.size;
        order.filled = order.size;
        order.status = FILLED;
        raw("execution " + order.id + " " + size + " @ " + price);
        executed(order, size, price, "E" + nextId.getAndIncrement());
        changed(order);
        order.ocoGroup.forEach(this::cancel);
        for (Order held : order.heldUntilFill) {
            held.status = WORKING;
            changed(held);
            match(held);
        }
        List<Order> bracket = new ArrayList<>();
        double pips = order.contract.pips, ticks = Math.round(price / pips), side = order.isBuy ? 1 : -1;
        String alias = alias(order.contract);
        if (brackets && order.takeProfit > 0) {
            bracket.add(order(alias, order.takeProfitClientId, !order.isBuy, (ticks + side * order.takeProfit) * pips,
                    Double.NaN, 0, 0, null, null, size, order.duration));
        }
        if (brackets && order.stopLoss > 0) {
            bracket.add(order(alias, order.stopLossClientId, !order.isBuy, Double.NaN,
                    (ticks - side * order.stopLoss) * pips, 0, 0, null, null, size, order.duration));
        }
        for (Order child : bracket) {
            child.ocoGroup = bracket;
            place(child, WORKING);
        }
        bracket.forEach(this::match);
    }

    /** One step of the market: a trade that takes from the best level of one side, or a new size on a level. */
    private void step() {
        for (Contract contract : contracts.values()) {
            Map<Integer, Integer> oldBids = new TreeMap<>(contract.bids), oldAsks = new TreeMap<>(contract.asks);
            int price = 0, size = 0;
            boolean buyer = random.nextBoolean();
            if (random.nextInt(3) == 0) {
                TreeMap<Integer, Integer> taken = buyer ? contract.asks : contract.bids;
                price = taken.firstKey();
                int available = taken.get(price);
                size = 1 + random.nextInt(Math.min(available, 5));
                if (size == available) {
                    taken.remove(price);
                    (buyer ? contract.bids : contract.asks).put(price, 1 + random.nextInt(20));
                } else {
                    taken.put(price, available - size);
                }
            } else {
                TreeMap<Integer, Integer> side = buyer ? contract.bids : contract.asks;
                side.put(side.firstKey() + (buyer ? -1 : 1) * random.nextInt(LEVELS), 1 + random.nextInt(20));
            }
            refill(contract);
            if (contract.streaming) {
                depth(contract, oldBids, oldAsks);
                if (size > 0) {
                    contract.last = price * contract.pips;
                    raw("trade " + contract.symbol + " " + price * contract.pips + " " + size);
                    trade(contract, price, size, buyer);
                }
            }
        }
        for (Order order : new ArrayList<>(orders.values())) {
            match(order);
        }
    }

    /** Keeps LEVELS levels on each side, next to each other from the best one. */
    private void refill(Contract contract) {
        for (int direction : new int[] {-1, 1}) {
            TreeMap<Integer, Integer> side = direction < 0 ? contract.bids : contract.asks;
            int best = side.firstKey();
            side.keySet().removeIf(price -> (price - best) * direction >= LEVELS);
            for (int i = 0; i < LEVELS; i++) {
                side.putIfAbsent(best + direction * i, 1 + random.nextInt(20));
            }
        }
    }

    /** The changed levels of one side: price and new size (0: gone). */
    protected static Map<Integer, Integer> changes(Map<Integer, Integer> old, Map<Integer, Integer> now) {
        Map<Integer, Integer> changes = new HashMap<>();
        old.keySet().forEach(price -> changes.put(price, 0));
        changes.putAll(now);
        changes.entrySet().removeIf(level -> level.getValue().equals(old.get(level.getKey())));
        return changes;
    }
}

package stubs.rithmic;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * Stands in for the market behind Rithmic's servers (part of the librithmic.so stand-in, see RithmicStandIn):
 * order-by-order books for a few futures, other traders who add, cancel and hit orders, price-time matching,
 * the trades made and yesterday's bar. Prices are in ticks. Used only from the stand-in's engine thread.
 */
final class RithmicMarket {

    /** What the market reports as it changes. */
    interface Events {
        void onLevel(Instrument instrument, boolean buy, int price);

        void onOrder(Instrument instrument, String operation, Order order);

        void onTrade(Instrument instrument, int price, int size, Order aggressor, Order passive);

        void onFill(Order order, int price, int size);
    }

    static final class Order {
        final String id;
        final boolean buy;
        int price;
        int size;
        /** the user's order behind this one, null for the other traders' */
        final Object owner;

        Order(String id, boolean buy, int price, int size, Object owner) {
            this.id = id;
            this.buy = buy;
            this.price = price;
            this.size = size;
            this.owner = owner;
        }
    }

    static final class Trade {
        final long time;
        final int price, size;
        final boolean buyAggressor;

        Trade(long time, int price, int size, boolean buyAggressor) {
            this.time = time;
            this.price = price;
            this.size = size;
            this.buyAggressor = buyAggressor;
        }
    }

    static final class Instrument {
        final String symbol, exchange, name;
        final double tick, pointValue;
        final TreeMap<Integer, ArrayDeque<Order>> bids = new TreeMap<>(Collections.reverseOrder());
        final TreeMap<Integer, ArrayDeque<Order>> asks = new TreeMap<>();
        final List<Trade> trades = new ArrayList<>();
        int open, high, low, close, last;

        Instrument(String symbol, String exchange, double tick, double pointValue, String name) {
            this.symbol = symbol;
            this.exchange = exchange;
            this.tick = tick;
            this.pointValue = pointValue;
            this.name = name;
        }

        TreeMap<Integer, ArrayDeque<Order>> side(boolean buy) {
            return buy ? bids : asks;
        }

        int levelSize(boolean buy, int price) {
            ArrayDeque<Order> level = side(buy).get(price);
            return level == null ? 0 : level.stream().mapToInt(o -> o.size).sum();
        }
    }

    final List<Instrument> instruments = new ArrayList<>();
    private final Random random = new Random();
    private Events events;
    private int nextId = 1;
    long time = System.currentTimeMillis();

    RithmicMarket() {
        add(new Instrument("ESZ5", "CME", 0.25, 50, "E-Mini S&P 500"), 20000);
        add(new Instrument("NQZ5", "CME", 0.25, 20, "E-Mini Nasdaq-100"), 72000);
    }

    /** Yesterday's session makes the bar and today's opening price; an hour of trading before the start. */
    private void add(Instrument in, int price) {
        in.open = in.high = in.low = price;
        for (int i = 0; i < 500; i++) {
            price += random.nextInt(5) - 2;
            in.high = Math.max(in.high, price);
            in.low = Math.min(in.low, price);
        }
        in.close = in.last = price;
        for (int i = 1; i <= 10; i++) {
            for (int n = 0; n <= random.nextInt(3); n++) {
                rest(in, new Order(newId(), true, price - i, 1 + random.nextInt(10), null));
                rest(in, new Order(newId(), false, price + i, 1 + random.nextInt(10), null));
            }
        }
        instruments.add(in);
        for (int i = 3600; i > 0; i -= 10) {
            time = System.currentTimeMillis() - i * 1000L;
            step(in);
        }
        time = System.currentTimeMillis();
    }

    void setEvents(Events events) {
        this.events = events;
    }

    Instrument find(String symbol, String exchange) {
        return instruments.stream().filter(i -> i.symbol.equals(symbol) && i.exchange.equals(exchange))
                .findFirst().orElse(null);
    }

    String newId() {
        return "X" + nextId++;
    }

    /** One move of the other traders: a new order near the top, a cancel, or an order that hits the book. */
    void step(Instrument in) {
        int action = random.nextInt(10);
        boolean buy = random.nextBoolean();
        if (in.bids.size() < 5 || in.asks.size() < 5 || action < 5) {
            buy = in.bids.size() != in.asks.size() ? in.bids.size() < in.asks.size() : buy;
            Integer opposite = in.side(!buy).isEmpty() ? null : in.side(!buy).firstKey();
            int edge = opposite != null ? opposite : in.last + (buy ? 1 : -1);
            int price = edge + (buy ? -1 : 1) * (1 + random.nextInt(5));
            rest(in, new Order(newId(), buy, price, 1 + random.nextInt(10), null));
        } else if (action < 7) {
            List<Order> others = new ArrayList<>();
            in.side(buy).values().forEach(l -> l.stream().filter(o -> o.owner == null).forEach(others::add));
            if (!others.isEmpty()) {
                remove(in, others.get(random.nextInt(others.size())));
            }
        } else {
            match(in, new Order(newId(), buy, 0, 1 + random.nextInt(5), null), null);
        }
    }

    void rest(Instrument in, Order order) {
        in.side(order.buy).computeIfAbsent(order.price, p -> new ArrayDeque<>()).add(order);
        report(in, "N", order);
    }

    void remove(Instrument in, Order order) {
        ArrayDeque<Order> level = in.side(order.buy).get(order.price);
        level.remove(order);
        if (level.isEmpty()) {
            in.side(order.buy).remove(order.price);
        }
        report(in, "D", order);
    }

    void resize(Instrument in, Order order, int size) {
        order.size = size;
        report(in, "C", order);
    }

    /** Size the other side offers up to the limit (null: any price). */
    int available(Instrument in, boolean buy, Integer limit) {
        return in.side(!buy).entrySet().stream().filter(e -> limit == null || (buy ? e.getKey() <= limit : e.getKey() >= limit))
                .mapToInt(e -> e.getValue().stream().mapToInt(o -> o.size).sum()).sum();
    }

    /** Fills the taker against the other side in price-time order, up to the limit (null: any price). */
    void match(Instrument in, Order taker, Integer limit) {
        TreeMap<Integer, ArrayDeque<Order>> book = in.side(!taker.buy);
        while (taker.size > 0 && !book.isEmpty()) {
            Map.Entry<Integer, ArrayDeque<Order>> best = book.firstEntry();
            if (limit != null && (taker.buy ? best.getKey() > limit : best.getKey() < limit)) {
                break;
            }
            Order maker = best.getValue().peek();
            int size = Math.min(maker.size, taker.size);
            taker.size -= size;
            in.last = best.getKey();
            in.trades.add(new Trade(time, in.last, size, taker.buy));
            if (events != null) {
                events.onTrade(in, in.last, size, taker, maker);
            }
            if (maker.size == size) {
                remove(in, maker);
                maker.size = 0;
            } else {
                resize(in, maker, maker.size - size);
            }
            if (events != null) {
                events.onFill(maker, in.last, size);
                events.onFill(taker, in.last, size);
            }
        }
    }

    private void report(Instrument in, String operation, Order order) {
        if (events != null) {
            events.onOrder(in, operation, order);
            events.onLevel(in, order.buy, order.price);
        }
    }
}

// Stand-in for the B3 market behind Cedro's servers (Crystal market data and the FIX order routing): a few symbols,
// each with a price-time priority order book and its trades. Orders match against the book; every change of the book
// and every trade is published as the Crystal line the feed would send (B:, V:), to the feed's listeners.
package stubs.cedro;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class CedroMarket {
    static final ZoneId ZONE = ZoneId.of("America/Sao_Paulo");
    static final DateTimeFormatter HHMMSS = DateTimeFormatter.ofPattern("HHmmss");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");

    public static final class Instrument {
        final String symbol, description, currency, marketId;
        final double tick, multiplier;
        final int typeCode, lotSize;
        final double[] yesterday; // open, high, low, close
        final List<Order> bids = new ArrayList<>(), asks = new ArrayList<>();
        final List<String> trades = new ArrayList<>();
        LocalDateTime lastTradeTime = LocalDateTime.now(ZONE).minusMinutes(1);
        double lastPrice;

        Instrument(String symbol, String description, String currency, String marketId, double tick, double multiplier,
                int typeCode, int lotSize, double[] yesterday) {
            this.symbol = symbol;
            this.description = description;
            this.currency = currency;
            this.marketId = marketId;
            this.tick = tick;
            this.multiplier = multiplier;
            this.typeCode = typeCode;
            this.lotSize = lotSize;
            this.yesterday = yesterday;
            this.lastPrice = yesterday[3];
        }

        List<Order> side(boolean buy) {
            return buy ? bids : asks;
        }

        String price(double price) {
            int scale = Math.max(0, BigDecimal.valueOf(tick).stripTrailingZeros().scale());
            return BigDecimal.valueOf(price).setScale(scale, RoundingMode.HALF_UP).toPlainString();
        }

        /** The SQT reply: numbered fields of the instrument, the date/time of its last trade and yesterday's bar. */
        String quoteLine() {
            return "T:" + symbol + ":" + HHMMSS.format(LocalDateTime.now(ZONE)) + ":1:" + DATE.format(lastTradeTime)
                    + ":47:" + description + ":116:" + currency + ":45:" + typeCode + ":46:" + lotSize + ":112:" + tick
                    + ":123:" + multiplier + ":54:" + DATE.format(lastTradeTime) + ":5:" + HHMMSS.format(lastTradeTime)
                    + ":39:" + yesterday[0] + ":40:" + yesterday[1] + ":41:" + yesterday[2] + ":13:" + yesterday[3]
                    + ":65:0:!";
        }
    }

    public static final class Order {
        final long id;
        final Instrument instrument;
        final boolean buy;
        double price;
        int size;
        final String broker;
        /** Told each fill of this resting order (size, price); null for the market's own orders. */
        final BiConsumer<Integer, Double> onFill;

        Order(long id, Instrument instrument, boolean buy, double price, int size, String broker,
                BiConsumer<Integer, Double> onFill) {
            this.id = id;
            this.instrument = instrument;
            this.buy = buy;
            this.price = price;
            this.size = size;
            this.broker = broker;
            this.onFill = onFill;
        }
    }

    /** A fill of an incoming order against the book. */
    public static final class Fill {
        public final int size;
        public final double price;

        Fill(int size, double price) {
            this.size = size;
            this.price = price;
        }
    }

    final Map<String, Instrument> instruments = new LinkedHashMap<>();
    /** Receives every B: and V: line the market makes. */
    final List<Consumer<String>> feed = new CopyOnWriteArrayList<>();
    private long nextId = 1;
    private int tradeNumber = 0;

    public CedroMarket() {
        add(new Instrument("PETR4", "PETROBRAS PN", "BRL", "XBSP", 0.01, 1, 3, 100, new double[] {29.8, 30.3, 29.7, 30.0}),
                30.00, 100);
        add(new Instrument("WDOF26", "DOLAR MINI JAN26", "BRL", "XBMF", 0.5, 10, 1, 1,
                new double[] {5400, 5425.5, 5390, 5410}), 5410, 5);
    }

    /** Lists the instrument with a book of five levels a side around mid, two orders a level. */
    private void add(Instrument instrument, double mid, int size) {
        instruments.put(instrument.symbol, instrument);
        for (int level = 1; level <= 5; level++) {
            for (int n = 1; n <= 2; n++) {
                rest(new Order(nextId++, instrument, true, round(instrument, mid - level * instrument.tick), size * n, "3",
                        null));
                rest(new Order(nextId++, instrument, false, round(instrument, mid + level * instrument.tick), size * n, "3",
                        null));
            }
        }
    }

    private static double round(Instrument instrument, double price) {
        return Math.round(price / instrument.tick) * instrument.tick;
    }

    public synchronized Instrument instrument(String symbol) {
        return instruments.get(symbol);
    }

    /**
     * Enters an order: it fills against the opposite side as far as its price allows (NaN = any price), then what is
     * left rests in the book at its price (or at the last fill's price when it had none) unless restLeft is false.
     * Returns the fills; the resting part, if any, is in rested[0].
     */
    public synchronized List<Fill> enter(Instrument instrument, boolean buy, double price, int size, String broker,
            boolean restLeft, BiConsumer<Integer, Double> onFill, Order[] rested) {
        List<Fill> fills = new ArrayList<>();
        List<Order> opposite = instrument.side(!buy);
        while (size > 0 && !opposite.isEmpty()) {
            Order top = opposite.get(0);
            if (!Double.isNaN(price) && (buy ? top.price > price + 1e-9 : top.price < price - 1e-9)) {
                break;
            }
            int traded = Math.min(size, top.size);
            size -= traded;
            fills.add(new Fill(traded, top.price));
            trade(instrument, top.price, traded, buy);
            if (traded == top.size) {
                remove(top);
            } else {
                top.size -= traded;
                publish("B:" + instrument.symbol + ":U:0:0:" + side(top.buy) + ":" + instrument.price(top.price) + ":" + top.size
                        + ":" + top.broker + ":" + now() + ":" + top.id + ":L");
            }
            if (top.onFill != null) {
                top.onFill.accept(traded, top.price);
            }
        }
        if (size > 0 && restLeft && !(Double.isNaN(price) && fills.isEmpty())) {
            double at = Double.isNaN(price) ? fills.get(fills.size() - 1).price : price;
            rested[0] = rest(new Order(nextId++, instrument, buy, at, size, broker, onFill));
        }
        return fills;
    }

    /** Takes a resting order out of the book; false when it is no longer there. */
    public synchronized boolean cancel(Order order) {
        if (!order.instrument.side(order.buy).contains(order)) {
            return false;
        }
        remove(order);
        return true;
    }

    /** Makes a trade at the best level of one side with the market's own order, then puts the liquidity back. */
    public synchronized void houseTrade(Instrument instrument, boolean buy) {
        List<Order> opposite = instrument.side(!buy);
        if (opposite.isEmpty()) {
            return;
        }
        Order top = opposite.get(0);
        int size = Math.min(top.size, instrument.lotSize);
        enter(instrument, buy, top.price, size, "3", false, null, new Order[1]);
        rest(new Order(nextId++, instrument, !buy, top.price, size, "3", null));
    }

    private Order rest(Order order) {
        List<Order> side = order.instrument.side(order.buy);
        int position = 0;
        while (position < side.size()
                && (order.buy ? side.get(position).price >= order.price - 1e-9 : side.get(position).price <= order.price + 1e-9)) {
            position++;
        }
        side.add(position, order);
        publish(addLine(order, position));
        return order;
    }

    private void remove(Order order) {
        List<Order> side = order.instrument.side(order.buy);
        int position = side.indexOf(order);
        side.remove(position);
        publish("B:" + order.instrument.symbol + ":D:1:" + side(order.buy) + ":" + position);
    }

    private void trade(Instrument instrument, double price, int size, boolean buyerAggressor) {
        LocalDateTime time = LocalDateTime.now(ZONE);
        String aggressor = side(buyerAggressor);
        String line = "V:" + instrument.symbol + ":A:" + HHMMSS.format(time) + ":" + instrument.price(price) + ":" + (++tradeNumber) + ":"
                + aggressor + ":" + size + ":3:0:" + aggressor;
        instrument.trades.add(line);
        instrument.lastTradeTime = time;
        instrument.lastPrice = price;
        publish(line);
    }

    static String addLine(Order order, int position) {
        return "B:" + order.instrument.symbol + ":A:" + position + ":" + side(order.buy) + ":" + order.instrument.price(order.price)
                + ":"
                + order.size + ":" + order.broker + ":" + now() + ":" + order.id + ":L";
    }

    /** "A" for the buying side, "V" for the selling side, as the feed writes them. */
    static String side(boolean buy) {
        return buy ? "A" : "V";
    }

    private static String now() {
        return HHMMSS.format(LocalDateTime.now(ZONE));
    }

    private void publish(String line) {
        for (Consumer<String> listener : feed) {
            listener.accept(line);
        }
    }
}

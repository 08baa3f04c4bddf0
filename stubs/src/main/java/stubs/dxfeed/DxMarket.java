// Stand-in for one instrument of dxFeed's market (used by the stand-in server DxFeedServer): its instrument
// profile, an order-by-order book that other traders change step by step (orders added, cancelled, and taken by
// market orders), and the logs of its trades, price levels and quotes that history requests are answered from.
package stubs.dxfeed;

import com.dxfeed.event.candle.Candle;
import com.dxfeed.event.market.Order;
import com.dxfeed.event.market.OrderSource;
import com.dxfeed.event.market.Quote;
import com.dxfeed.event.market.Scope;
import com.dxfeed.event.market.Side;
import com.dxfeed.event.market.TimeAndSale;
import com.dxfeed.orcs.qd.PriceLevelCandle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public final class DxMarket {
    private static final int SNAPSHOT_END = 0x08;
    private static final int REMOVE_EVENT = 0x02;

    public final String symbol;
    public final String type;
    public final String description;
    public final String exchanges;
    public final double tick;
    public final String tradingHours;
    public final OrderSource source;

    private final Random random;
    private final Map<Long, long[]> orders = new LinkedHashMap<>(); // index -> {buy ? 1 : 0, priceTicks, size}
    private final List<Trade> trades = new ArrayList<>();
    private final List<PriceLevelCandle> levelLog = new ArrayList<>();
    private final List<Quote> quoteLog = new ArrayList<>();
    private long nextIndex = 1;
    private long lastBid = -1;
    private long lastAsk = -1;

    public static final class Trade {
        public final long timeMillis;
        public final double price;
        public final long size;
        public final boolean buyAggressor;

        Trade(long timeMillis, double price, long size, boolean buyAggressor) {
            this.timeMillis = timeMillis;
            this.price = price;
            this.size = size;
            this.buyAggressor = buyAggressor;
        }
    }

    /** Ten price levels a side around midTicks (two orders each); the market moves randomly from the seed. */
    public DxMarket(String symbol, String type, String description, String exchanges, double tick, int midTicks,
            String tradingHours, OrderSource source, long seed) {
        this.symbol = symbol;
        this.type = type;
        this.description = description;
        this.exchanges = exchanges;
        this.tick = tick;
        this.tradingHours = tradingHours;
        this.source = source;
        this.random = new Random(seed);
        long now = System.currentTimeMillis();
        for (int level = 1; level <= 10; level++) {
            for (int i = 0; i < 2; i++) {
                add(true, midTicks - level, 1 + random.nextInt(10), now, new ArrayList<>());
                add(false, midTicks + level, 1 + random.nextInt(10), now, new ArrayList<>());
            }
        }
        quote(now, new ArrayList<>());
    }

    /** IPF line of this profile for the columns of DxFeedServer.IPF_FIELDS. */
    synchronized String profileLine() {
        return type + "," + symbol + ",\"" + description + "\"," + exchanges + ",1," + tick + ",\"" + tradingHours + "\"";
    }

    public synchronized List<Trade> trades() {
        return new ArrayList<>(trades);
    }

    public synchronized long bestBidTicks() {
        return best(true);
    }

    public synchronized long bestAskTicks() {
        return best(false);
    }

    /** Size of all orders of a side at a price. */
    public synchronized long sizeAt(boolean buy, long priceTicks) {
        long size = 0;
        for (long[] o : orders.values()) {
            if ((o[0] == 1) == buy && o[1] == priceTicks) {
                size += o[2];
            }
        }
        return size;
    }

    /** The current state as events of the type: the orders (and the composite BBO) or the quote. */
    synchronized List<Object> snapshot(String eventType) {
        List<Object> events = new ArrayList<>();
        long nanos = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
        if (eventType.equals("Order")) {
            for (Map.Entry<Long, long[]> o : orders.entrySet()) {
                events.add(order(o.getKey(), Scope.ORDER, o.getValue()[0] == 1, o.getValue()[1], o.getValue()[2], nanos));
            }
            events.add(order(0, Scope.COMPOSITE, true, best(true), sizeAt(true, best(true)), nanos));
            events.add(order(1, Scope.COMPOSITE, false, best(false), sizeAt(false, best(false)), nanos));
        } else if (eventType.equals("Quote")) {
            events.add(quoteLog.get(quoteLog.size() - 1));
        }
        return events;
    }

    /** One move of the other traders: add an order, cancel one or trade with a market order. */
    public synchronized List<Object> step() {
        long now = System.currentTimeMillis();
        List<Object> events = new ArrayList<>();
        int action = random.nextInt(10);
        boolean buy = random.nextBoolean();
        if (action < 4 || orders.size() < 10) {
            long price = buy ? best(false) - 1 - random.nextInt(5) : best(true) + 1 + random.nextInt(5);
            add(buy, price, 1 + random.nextInt(10), now, events);
        } else if (action < 7) {
            List<Long> indexes = new ArrayList<>(orders.keySet());
            long index = indexes.get(random.nextInt(indexes.size()));
            long[] o = orders.get(index);
            if (sideLevels(o[0] == 1) > 3) {
                change(index, 0, now, events);
            }
        } else {
            trade(buy, 1 + random.nextInt(5), now, events);
        }
        quote(now, events);
        return events;
    }

    /** A market order of the aggressor side taking size from the best opposite orders, oldest first. */
    private void trade(boolean buyAggressor, long size, long now, List<Object> events) {
        long price = best(!buyAggressor);
        long left = size;
        for (Map.Entry<Long, long[]> o : new ArrayList<>(orders.entrySet())) {
            long[] v = o.getValue();
            if (left > 0 && (v[0] == 1) != buyAggressor && v[1] == price) {
                long taken = Math.min(left, v[2]);
                left -= taken;
                change(o.getKey(), v[2] - taken, now, events);
            }
        }
        TimeAndSale t = new TimeAndSale();
        t.setEventSymbol(symbol);
        t.setTimeNanos(TimeUnit.MILLISECONDS.toNanos(now));
        t.setPrice(price * tick);
        t.setSize(size - left);
        t.setAggressorSide(buyAggressor ? Side.BUY : Side.SELL);
        t.setValidTick(true);
        events.add(t);
        trades.add(new Trade(now, price * tick, size - left, buyAggressor));
        if (sideLevels(!buyAggressor) < 3) {
            add(!buyAggressor, buyAggressor ? best(false) + 3 : best(true) - 3, 5, now, events);
        }
    }

    private void add(boolean buy, long priceTicks, long size, long now, List<Object> events) {
        long index = nextIndex++;
        orders.put(index, new long[] { buy ? 1 : 0, priceTicks, size });
        events.add(order(index, Scope.ORDER, buy, priceTicks, size, TimeUnit.MILLISECONDS.toNanos(now)));
        logLevel(buy, priceTicks, now);
    }

    private void change(long index, long size, long now, List<Object> events) {
        long[] o = size == 0 ? orders.remove(index) : orders.get(index);
        o[2] = size;
        events.add(order(index, Scope.ORDER, o[0] == 1, o[1], size, TimeUnit.MILLISECONDS.toNanos(now)));
        logLevel(o[0] == 1, o[1], now);
    }

    private void quote(long now, List<Object> events) {
        long bid = best(true);
        long ask = best(false);
        Quote last = quoteLog.isEmpty() ? null : quoteLog.get(quoteLog.size() - 1);
        Quote q = new Quote();
        q.setEventSymbol(symbol);
        q.setTime(now);
        q.setBidPrice(bid * tick);
        q.setBidSize(sizeAt(true, bid));
        q.setAskPrice(ask * tick);
        q.setAskSize(sizeAt(false, ask));
        if (last != null && last.getBidPrice() == q.getBidPrice() && last.getBidSize() == q.getBidSize()
                && last.getAskPrice() == q.getAskPrice() && last.getAskSize() == q.getAskSize()) {
            return;
        }
        quoteLog.add(q);
        events.add(q);
        long nanos = TimeUnit.MILLISECONDS.toNanos(now);
        if (bid != lastBid || q.getBidSize() != last.getBidSize()) {
            events.add(order(0, Scope.COMPOSITE, true, bid, q.getBidSize(), nanos));
        }
        if (ask != lastAsk || q.getAskSize() != last.getAskSize()) {
            events.add(order(1, Scope.COMPOSITE, false, ask, q.getAskSize(), nanos));
        }
        lastBid = bid;
        lastAsk = ask;
    }

    private void logLevel(boolean buy, long priceTicks, long now) {
        PriceLevelCandle level = new PriceLevelCandle();
        level.setTime(now);
        level.setPrice(priceTicks * tick);
        level.setBidSize((int) sizeAt(true, priceTicks));
        level.setAskSize((int) sizeAt(false, priceTicks));
        level.setSource(source);
        levelLog.add(level);
    }

    private Order order(long index, Scope scope, boolean buy, long priceTicks, long size, long nanos) {
        Order o = new Order();
        o.setEventSymbol(symbol);
        o.setIndex(index);
        o.setScope(scope);
        o.setOrderSide(buy ? Side.BUY : Side.SELL);
        o.setPrice(priceTicks * tick);
        o.setSize(size);
        o.setTimeNanos(nanos);
        return o;
    }

    private long best(boolean buy) {
        long best = buy ? Long.MIN_VALUE : Long.MAX_VALUE;
        for (long[] o : orders.values()) {
            if ((o[0] == 1) == buy) {
                best = buy ? Math.max(best, o[1]) : Math.min(best, o[1]);
            }
        }
        return best;
    }

    private int sideLevels(boolean buy) {
        return (int) orders.values().stream().filter(o -> (o[0] == 1) == buy).mapToLong(o -> o[1]).distinct().count();
    }

    /** Candles of the period since fromMillis from the trades, newest first, the oldest flagged SNAPSHOT_END. */
    synchronized List<Candle> candles(long periodMillis, long fromMillis) {
        TreeMap<Long, double[]> buckets = new TreeMap<>(Comparator.reverseOrder()); // {volume*price, bid, ask}
        for (Trade t : trades) {
            if (t.timeMillis >= fromMillis) {
                double[] b = buckets.computeIfAbsent(t.timeMillis / periodMillis * periodMillis, k -> new double[3]);
                b[0] += t.price * t.size;
                b[t.buyAggressor ? 2 : 1] += t.size;
            }
        }
        List<Candle> candles = new ArrayList<>();
        for (Map.Entry<Long, double[]> b : buckets.entrySet()) {
            Candle c = new Candle();
            c.setTime(b.getKey());
            double[] v = b.getValue();
            c.setVWAP(v[0] / (v[1] + v[2]));
            c.setBidVolume(v[1]);
            c.setAskVolume(v[2]);
            candles.add(c);
        }
        if (candles.isEmpty()) {
            Candle none = new Candle();
            none.setTime(fromMillis);
            none.setVWAP(Double.NaN);
            none.setEventFlags(REMOVE_EVENT);
            candles.add(none);
        }
        Candle oldest = candles.get(candles.size() - 1);
        oldest.setEventFlags(oldest.getEventFlags() | SNAPSHOT_END);
        return candles;
    }

    /** The last state of each price level in each granularity period of [from, to], from this market's source. */
    synchronized List<PriceLevelCandle> priceLevels(int sourceId, long granularityMillis, long from, long to) {
        Map<List<Object>, PriceLevelCandle> last = new LinkedHashMap<>();
        if (sourceId == source.id()) {
            for (PriceLevelCandle level : levelLog) {
                if (level.getTime() >= from && level.getTime() <= to) {
                    last.put(List.of(level.getTime() / granularityMillis, level.getPrice()), level);
                }
            }
        }
        return new ArrayList<>(last.values());
    }

    synchronized List<Quote> quotes(long from, long to) {
        List<Quote> quotes = new ArrayList<>();
        for (Quote q : quoteLog) {
            if (q.getTime() >= from && q.getTime() <= to) {
                quotes.add(q);
            }
        }
        return quotes;
    }
}

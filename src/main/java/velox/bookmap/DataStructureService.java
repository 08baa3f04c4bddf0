package velox.bookmap;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.datastructure.events.DepthAggregationEvent;
import velox.api.layer1.datastructure.events.OrderExecutedEvent;
import velox.api.layer1.datastructure.events.OrderUpdatedEvent;
import velox.api.layer1.datastructure.events.OrderUpdatesExecutionsAggregationEvent;
import velox.api.layer1.datastructure.events.TradeAggregationEvent;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEvent;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEventAliased;
import velox.api.layer1.messages.GeneratedEventInfo;
import velox.api.layer1.messages.indicators.DataStructureInterface;

/**
 * The host's data-structure service: keeps the events that pass through the chain per alias, with the time they
 * passed, and answers with per-interval aggregates. The first entry of a range answer (and the answer for one
 * time) aggregates everything before its time: all trades, the book, all order updates and executions. Each
 * further entry aggregates the events of its interval [t0 + i * width, t0 + (i + 1) * width).
 */
public class DataStructureService implements DataStructureInterface {

    private static final class Entry {
        final long time;
        final StandardEvents kind;
        final Object event;

        Entry(long time, StandardEvents kind, Object event) {
            this.time = time;
            this.kind = kind;
            this.event = event;
        }
    }

    private static final class Trade {
        final double price;
        final int size;
        final boolean isBidAggressor;

        Trade(double price, int size, boolean isBidAggressor) {
            this.price = price;
            this.size = size;
            this.isBidAggressor = isBidAggressor;
        }
    }

    private static final class Depth {
        final boolean isBid;
        final int price;
        final int size;

        Depth(boolean isBid, int price, int size) {
            this.isBid = isBid;
            this.price = price;
            this.size = size;
        }
    }

    private final Map<String, List<Entry>> entriesByAlias = new HashMap<>();
    private final Map<String, String> aliasesByOrderId = new HashMap<>();
    /** generator key -> event infos, and generator key -> alias -> custom events */
    private final Map<String, GeneratedEventInfo[]> generatorInfos = new HashMap<>();
    private final Map<String, Map<String, List<CustomGeneratedEvent>>> customEvents = new HashMap<>();

    public synchronized void onTrade(long time, String alias, double price, int size, boolean isBidAggressor) {
        add(alias, new Entry(time, StandardEvents.TRADE, new Trade(price, size, isBidAggressor)));
    }

    public synchronized void onDepth(long time, String alias, boolean isBid, int price, int size) {
        add(alias, new Entry(time, StandardEvents.DEPTH, new Depth(isBid, price, size)));
    }

    public synchronized void onOrderUpdated(long time, OrderInfoUpdate orderInfoUpdate) {
        aliasesByOrderId.put(orderInfoUpdate.orderId, orderInfoUpdate.instrumentAlias);
        add(orderInfoUpdate.instrumentAlias,
                new Entry(time, StandardEvents.ORDER, new OrderUpdatedEvent(time, orderInfoUpdate)));
    }

    public synchronized void onOrderExecuted(long time, ExecutionInfo executionInfo) {
        String alias = aliasesByOrderId.get(executionInfo.orderId);
        if (alias != null) {
            add(alias, new Entry(time, StandardEvents.ORDER, new OrderExecutedEvent(time, executionInfo)));
        }
    }

    /** Registers the events a generator emits, so that their aggregates can be asked for. */
    public synchronized void addGenerator(Class<?> strategyClass, String generatorName, GeneratedEventInfo[] info) {
        generatorInfos.put(generatorKey(strategyClass, generatorName), info);
    }

    /** Keeps a custom event of a registered generator (its own time is used). */
    public synchronized void onCustomEvent(Class<?> strategyClass, String generatorName,
            CustomGeneratedEventAliased event) {
        customEvents.computeIfAbsent(generatorKey(strategyClass, generatorName), k -> new HashMap<>())
                .computeIfAbsent(event.alias, k -> new ArrayList<>()).add(event.event);
    }

    /** Keeps the trades and depth updates of a history set at their own times, before what came later. */
    public synchronized void onHistory(HistoricalDataSet history) {
        for (HistoricalDataSet.TradeEvent trade : history.getTrades()) {
            add(history.symbol(), new Entry(trade.getTimestamp(), StandardEvents.TRADE,
                    new Trade(trade.getPrice(), (int) trade.getSize(), trade.getCount() > 0)));
        }
        for (HistoricalDataSet.DepthEvent event : history.getDepthUpdates()) {
            if (event instanceof HistoricalDataSet.DepthUpdateEvent) {
                HistoricalDataSet.DepthUpdateEvent depth = (HistoricalDataSet.DepthUpdateEvent) event;
                add(history.symbol(), new Entry(depth.getTimestamp(), StandardEvents.DEPTH,
                        new Depth(depth.isBid(), depth.getPrice(), depth.getSize())));
            }
        }
        entriesByAlias.getOrDefault(history.symbol(), new ArrayList<>()).sort((a, b) -> Long.compare(a.time, b.time));
    }

    private void add(String alias, Entry entry) {
        entriesByAlias.computeIfAbsent(alias, k -> new ArrayList<>()).add(entry);
    }

    private static String generatorKey(Class<?> strategyClass, String generatorName) {
        return strategyClass.getName() + "#" + generatorName;
    }

    @Override
    public synchronized ArrayList<TreeResponseInterval> get(long t0, long intervalWidth, int intervalsNumber,
            String alias, StandardEvents... events) {
        EnumSet<StandardEvents> kinds = EnumSet.noneOf(StandardEvents.class);
        for (StandardEvents event : events) {
            kinds.add(event);
        }
        ArrayList<TreeResponseInterval> result = new ArrayList<>();
        for (int i = 0; i <= intervalsNumber; i++) {
            long start = i == 0 ? Long.MIN_VALUE : t0 + (i - 1) * intervalWidth;
            long time = i == 0 ? t0 : start;
            Map<String, Object> aggregates = new HashMap<>();
            TradeAggregationEvent trades = new TradeAggregationEvent(time);
            DepthAggregationEvent depth = new DepthAggregationEvent(time);
            OrderUpdatesExecutionsAggregationEvent orders = new OrderUpdatesExecutionsAggregationEvent(time);
            if (kinds.contains(StandardEvents.TRADE)) {
                aggregates.put(StandardEvents.TRADE.toString(), trades);
            }
            if (kinds.contains(StandardEvents.DEPTH)) {
                aggregates.put(StandardEvents.DEPTH.toString(), depth);
            }
            if (kinds.contains(StandardEvents.ORDER)) {
                aggregates.put(StandardEvents.ORDER.toString(), orders);
            }
            long end = t0 + i * intervalWidth;
            for (Entry entry : entriesByAlias.getOrDefault(alias, List.of())) {
                if (entry.time < start || entry.time >= end || !kinds.contains(entry.kind)) {
                    continue;
                }
                if (entry.kind == StandardEvents.TRADE) {
                    Trade trade = (Trade) entry.event;
                    trades.lastPrice = trade.price;
                    (trade.isBidAggressor ? trades.bidAggressorMap : trades.askAggressorMap)
                            .computeIfAbsent(trade.price, k -> new HashMap<>()).merge(trade.size, 1, Integer::sum);
                } else if (entry.kind == StandardEvents.DEPTH) {
                    Depth update = (Depth) entry.event;
                    depth.getMap(update.isBid).put(update.price, update.size);
                } else {
                    orders.orderUpdates.add((velox.api.layer1.datastructure.events.Event) entry.event);
                }
            }
            result.add(new TreeResponseInterval(aggregates));
        }
        return result;
    }

    @Override
    public TreeResponseInterval get(long t, String alias, StandardEvents... events) {
        return get(t, 0, 0, alias, events).get(0);
    }

    @Override
    public synchronized List<TreeResponseInterval> get(Class<?> strategyClass, String generatorName, long t0,
            long intervalWidth, int intervalsNumber, String alias, Class<?>[] customEventClasses) {
        String key = generatorKey(strategyClass, generatorName);
        GeneratedEventInfo[] infos = generatorInfos.getOrDefault(key, new GeneratedEventInfo[0]);
        List<CustomGeneratedEvent> stored = customEvents.getOrDefault(key, Map.of()).getOrDefault(alias, List.of());
        List<TreeResponseInterval> result = new ArrayList<>();
        for (int i = 0; i <= intervalsNumber; i++) {
            long start = i == 0 ? Long.MIN_VALUE : t0 + (i - 1) * intervalWidth;
            long end = t0 + i * intervalWidth;
            Map<String, Object> aggregates = new HashMap<>();
            for (Class<?> eventClass : customEventClasses) {
                for (GeneratedEventInfo info : infos) {
                    if (info.valueClass != eventClass) {
                        continue;
                    }
                    CustomGeneratedEvent aggregation = info.aggregator.getInitialValue(i == 0 ? t0 : start);
                    for (CustomGeneratedEvent event : stored) {
                        if (eventClass.isInstance(event) && event.getTime() >= start && event.getTime() < end) {
                            info.aggregator.aggregateAggregationWithValue(aggregation, event);
                        }
                    }
                    aggregates.put(eventClass.toString(), aggregation);
                }
            }
            result.add(new TreeResponseInterval(aggregates));
        }
        return result;
    }
}

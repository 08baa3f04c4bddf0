package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.OrderDuration;
import velox.api.layer1.data.OrderInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.datastructure.events.DepthAggregationEvent;
import velox.api.layer1.datastructure.events.OrderExecutedEvent;
import velox.api.layer1.datastructure.events.OrderUpdatesExecutionsAggregationEvent;
import velox.api.layer1.datastructure.events.TradeAggregationEvent;
import velox.api.layer1.layers.strategies.interfaces.CustomEventAggregatble;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEvent;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEventAliased;
import velox.api.layer1.messages.GeneratedEventInfo;
import velox.api.layer1.messages.indicators.DataStructureInterface.StandardEvents;
import velox.api.layer1.messages.indicators.DataStructureInterface.TreeResponseInterval;

class DataStructureServiceTest {

    private final DataStructureService service = new DataStructureService();

    private static TradeAggregationEvent trades(TreeResponseInterval interval) {
        return (TradeAggregationEvent) interval.events.get("TRADE");
    }

    @Test
    void firstEntryAggregatesEverythingBeforeT0AndEachIntervalItsOwnTrades() {
        service.onTrade(5, "A", 10.0, 2, true);
        service.onTrade(9, "A", 11.0, 2, true);
        service.onTrade(10, "A", 12.0, 3, false);
        service.onTrade(19, "A", 13.0, 1, true);
        service.onTrade(25, "A", 14.0, 7, true);
        service.onTrade(12, "B", 99.0, 50, true);

        List<TreeResponseInterval> answer = service.get(10, 10, 2, "A", StandardEvents.TRADE);

        assertEquals(3, answer.size());
        assertEquals(Map.of(10.0, Map.of(2, 1), 11.0, Map.of(2, 1)), trades(answer.get(0)).bidAggressorMap);
        assertEquals(11.0, trades(answer.get(0)).lastPrice);
        assertEquals(Map.of(12.0, Map.of(3, 1)), trades(answer.get(1)).askAggressorMap);
        assertEquals(Map.of(13.0, Map.of(1, 1)), trades(answer.get(1)).bidAggressorMap);
        assertEquals(13.0, trades(answer.get(1)).lastPrice);
        assertEquals(Map.of(14.0, Map.of(7, 1)), trades(answer.get(2)).bidAggressorMap);
        // the answer for one time is everything before it; trades of one size at one price are counted
        service.onTrade(26, "A", 14.0, 7, true);
        assertEquals(Map.of(7, 2), trades(service.get(27, "A", StandardEvents.TRADE)).bidAggressorMap.get(14.0));
        assertTrue(Double.isNaN(trades(service.get(30, 10, 1, "A", StandardEvents.TRADE).get(1)).lastPrice));
    }

    @Test
    void depthBeforeT0IsTheBookAndOnlyTheRequestedKindsAreAnswered() {
        service.onDepth(1, "A", true, 100, 5);
        service.onDepth(2, "A", true, 100, 0);
        service.onDepth(3, "A", true, 99, 4);
        service.onDepth(4, "A", false, 101, 6);
        service.onDepth(12, "A", false, 101, 2);

        TreeResponseInterval book = service.get(10, "A", StandardEvents.DEPTH);

        DepthAggregationEvent depth = (DepthAggregationEvent) book.events.get("DEPTH");
        assertEquals(Map.of(100, 0, 99, 4), depth.getMap(true));
        assertEquals(Map.of(101, 6), depth.getMap(false));
        assertEquals(List.of("DEPTH"), List.copyOf(book.events.keySet()));
    }

    @Test
    void executionsGoToTheAliasOfTheirOrder() {
        OrderInfoUpdate order = new OrderInfoUpdate(new OrderInfo("A", "o1", true, OrderType.LMT, "c", false, 0, 1,
                Double.NaN, OrderDuration.GTC, OrderStatus.WORKING, 10.0, Double.NaN, false, 0));
        service.onOrderUpdated(1, order);
        service.onOrderExecuted(2, new ExecutionInfo("o1", 1, 10.0, "e1", 2));
        service.onOrderExecuted(3, new ExecutionInfo("unknown", 1, 10.0, "e2", 3));

        OrderUpdatesExecutionsAggregationEvent orders = (OrderUpdatesExecutionsAggregationEvent) service
                .get(5, "A", StandardEvents.ORDER).events.get("ORDER");

        assertEquals(2, orders.orderUpdates.size());
        assertEquals("e1", ((OrderExecutedEvent) orders.orderUpdates.get(1)).executionInfo.executionId);
    }

    static class Counted implements CustomGeneratedEvent {
        final long time;
        int count;

        Counted(long time, int count) {
            this.time = time;
            this.count = count;
        }

        @Override
        public long getTime() {
            return time;
        }

        @Override
        public Object clone() {
            return new Counted(time, count);
        }
    }

    @Test
    void customEventsAreAggregatedByTheirGeneratorsAggregator() {
        CustomEventAggregatble sum = new CustomEventAggregatble() {
            @Override
            public CustomGeneratedEvent getInitialValue(long time) {
                return new Counted(time, 0);
            }

            @Override
            public void aggregateAggregationWithValue(CustomGeneratedEvent aggregation, CustomGeneratedEvent value) {
                ((Counted) aggregation).count += ((Counted) value).count;
            }

            @Override
            public void aggregateAggregationWithAggregation(CustomGeneratedEvent dst, CustomGeneratedEvent src) {
                ((Counted) dst).count += ((Counted) src).count;
            }
        };
        service.addGenerator(String.class, "gen", new GeneratedEventInfo[] {
            new GeneratedEventInfo(Counted.class, Counted.class, sum) });
        service.onCustomEvent(String.class, "gen", new CustomGeneratedEventAliased(new Counted(3, 2), "A"));
        service.onCustomEvent(String.class, "gen", new CustomGeneratedEventAliased(new Counted(12, 5), "A"));
        service.onCustomEvent(String.class, "gen", new CustomGeneratedEventAliased(new Counted(14, 1), "A"));

        List<TreeResponseInterval> answer = service.get(String.class, "gen", 10, 10, 1, "A",
                new Class<?>[] { Counted.class });

        assertEquals(2, ((Counted) answer.get(0).events.get(Counted.class.toString())).count);
        assertEquals(6, ((Counted) answer.get(1).events.get(Counted.class.toString())).count);
    }
}

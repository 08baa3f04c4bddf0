package velox.bookmap;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.strategies.interfaces.CalculatedResultListener;
import velox.api.layer1.layers.strategies.interfaces.InvalidateInterface;
import velox.api.layer1.layers.strategies.interfaces.OnlineCalculatable;
import velox.api.layer1.layers.strategies.interfaces.OnlineValueCalculatorAdapter;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;

/**
 * Stands in for the chart (not part of this code): shows each indicator the add-ons add on every instrument its
 * alias filter accepts, by printing its values as lines "indicator NAME ALIAS TIME VALUE": first the last
 * {@link #HISTORY_INTERVALS} intervals of {@link #INTERVAL_WIDTH} from calculateValuesInRange, then each value of
 * the online calculator, which it feeds with the data of every instrument, each event with its own alias, as the chart
 * does (a calculator may follow other instruments than its own). The time an instrument was added is its
 * session start, answered once to an add-on that asks with {@link EchoAliasKey}.
 */
public class ChartStandIn {

    static final long INTERVAL_WIDTH = TimeUnit.SECONDS.toNanos(1);
    static final int HISTORY_INTERVALS = 10;

    private final Consumer<String> out;
    private final LongSupplier time;
    private final Map<String, Long> sessionStarts = new LinkedHashMap<>();
    private final Map<String, Long> sentSessionStarts = new HashMap<>();
    private final Map<String, Layer1ApiUserMessageModifyIndicator> indicators = new LinkedHashMap<>();
    /** full name + "\n" + alias -> online calculator */
    private final Map<String, OnlineValueCalculatorAdapter> calculators = new LinkedHashMap<>();
    private final Map<String, String> aliasesByKey = new HashMap<>();

    public ChartStandIn(Consumer<String> out, LongSupplier time) {
        this.out = out;
        this.time = time;
    }

    public synchronized void onInstrumentAdded(String alias) {
        sessionStarts.putIfAbsent(alias, time.getAsLong());
        for (Layer1ApiUserMessageModifyIndicator indicator : indicators.values()) {
            if (indicator.aliasFilter == null || indicator.aliasFilter.isDisplayedForAlias(alias)) {
                show(indicator, alias);
            }
        }
    }

    public synchronized void onInstrumentRemoved(String alias) {
        aliasesByKey.values().removeIf(alias::equals);
        calculators.keySet().retainAll(aliasesByKey.keySet());
        sessionStarts.remove(alias);
    }

    public synchronized void onModifyIndicator(Layer1ApiUserMessageModifyIndicator indicator) {
        aliasesByKey.keySet().removeIf(key -> key.startsWith(indicator.fullName + "\n"));
        calculators.keySet().retainAll(aliasesByKey.keySet());
        indicators.remove(indicator.fullName);
        if (!indicator.isAdd || indicator.onlineCalculatable == null) {
            return;
        }
        indicators.put(indicator.fullName, indicator);
        for (String alias : sessionStarts.keySet()) {
            if (indicator.aliasFilter == null || indicator.aliasFilter.isDisplayedForAlias(alias)) {
                show(indicator, alias);
            }
        }
    }

    private void show(Layer1ApiUserMessageModifyIndicator indicator, String alias) {
        String key = indicator.fullName + "\n" + alias;
        OnlineCalculatable calculatable = indicator.onlineCalculatable;
        long now = time.getAsLong();
        long t0 = now - HISTORY_INTERVALS * INTERVAL_WIDTH;
        calculatable.calculateValuesInRange(indicator.fullName, alias, t0, INTERVAL_WIDTH, HISTORY_INTERVALS,
                new CalculatedResultListener() {
                    private int index;

                    @Override
                    public void provideResponse(Object value) {
                        print(indicator, alias, t0 + ++index * INTERVAL_WIDTH, value);
                    }

                    @Override
                    public void setCompleted() {
                    }

                    @Override
                    public boolean isCancelled() {
                        return false;
                    }
                });
        InvalidateInterface invalidator = new InvalidateInterface() {
            @Override
            public void invalidate() {
                synchronized (ChartStandIn.this) {
                    if (indicators.get(indicator.fullName) == indicator && aliasesByKey.containsKey(key)) {
                        show(indicator, alias);
                    }
                }
            }

            @Override
            public void invalidateSynchronous() {
                invalidate();
            }
        };
        OnlineValueCalculatorAdapter calculator = calculatable.createOnlineValueCalculator(indicator.fullName, alias,
                now, value -> print(indicator, alias, time.getAsLong(), value), invalidator);
        aliasesByKey.put(key, alias);
        calculators.put(key, calculator);
        calculator.onIntervalWidth(INTERVAL_WIDTH);
        calculator.onLeftTimeChanged(t0);
        calculator.onRealTimeDataStart();
    }

    private void print(Layer1ApiUserMessageModifyIndicator indicator, String alias, long time, Object value) {
        Object shown = value instanceof OnlineCalculatable.ValueBundle ? ((OnlineCalculatable.ValueBundle) value).value
                : value;
        out.accept("indicator " + indicator.userName + " " + alias + " " + time + " " + shown);
    }

    public synchronized void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
        calculators.values().forEach(calculator -> calculator.onTrade(alias, price, size, tradeInfo));
    }

    public synchronized void onDepth(String alias, boolean isBid, int price, int size) {
        calculators.values().forEach(calculator -> calculator.onDepth(alias, isBid, price, size));
    }

    public synchronized void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
        calculators.values().forEach(calculator -> calculator.onOrderUpdated(orderInfoUpdate));
    }

    public synchronized void onOrderExecuted(ExecutionInfo executionInfo) {
        calculators.values().forEach(calculator -> calculator.onOrderExecuted(executionInfo));
    }

    public synchronized void onUserMessage(Object data) {
        calculators.values().forEach(calculator -> calculator.onUserMessage(data));
    }

    /** The session start of the alias, once per value; null when it was already answered or is unknown. */
    public synchronized AliasTimestamp sessionStartFor(String alias) {
        Long start = sessionStarts.get(alias);
        if (start == null || start.equals(sentSessionStarts.put(alias, start))) {
            return null;
        }
        return new AliasTimestamp(alias, start);
    }
}

package velox.api.layer1.datastructure.events;

import java.util.HashMap;
import java.util.Map;

/**
 * Trades of an interval. The aggressor maps go price -> (trade size -> number of trades).
 */
public class TradeAggregationEvent {
    public final long time;
    /** NaN if there was no trade */
    public double lastPrice = Double.NaN;
    public final Map<Double, Map<Integer, Integer>> askAggressorMap = new HashMap<>();
    public final Map<Double, Map<Integer, Integer>> bidAggressorMap = new HashMap<>();

    public TradeAggregationEvent(long time) {
        this.time = time;
    }
}

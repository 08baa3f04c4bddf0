package velox.api.layer1.datastructure.events;

import java.util.HashMap;
import java.util.Map;

/** Depth updates of an interval: last size per price, for each side. */
public class DepthAggregationEvent {
    public final long time;
    private final Map<Integer, Integer> bids = new HashMap<>();
    private final Map<Integer, Integer> asks = new HashMap<>();

    public DepthAggregationEvent(long time) {
        this.time = time;
    }

    public Map<Integer, Integer> getMap(boolean isBid) {
        return isBid ? bids : asks;
    }
}

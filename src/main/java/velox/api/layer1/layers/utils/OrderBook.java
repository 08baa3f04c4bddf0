package velox.api.layer1.layers.utils;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import velox.api.layer1.datastructure.events.DepthAggregationEvent;

/**
 * Depth by price level: bids best (highest) first, asks best (lowest) first.
 */
public class OrderBook {

    private static final int NO_BID = Integer.MIN_VALUE;
    private static final int NO_ASK = Integer.MAX_VALUE;

    private final TreeMap<Integer, Long> bidMap = new TreeMap<>(Collections.reverseOrder());
    private final TreeMap<Integer, Long> askMap = new TreeMap<>();

    /** @param size new size of the level, 0 removes it */
    public void onUpdate(boolean isBid, int price, long size) {
        TreeMap<Integer, Long> map = isBid ? bidMap : askMap;
        if (size == 0) {
            map.remove(price);
        } else {
            map.put(price, size);
        }
    }

    public void onUpdate(DepthAggregationEvent event) {
        for (Map.Entry<Integer, Integer> level : event.getMap(true).entrySet()) {
            onUpdate(true, level.getKey(), level.getValue());
        }
        for (Map.Entry<Integer, Integer> level : event.getMap(false).entrySet()) {
            onUpdate(false, level.getKey(), level.getValue());
        }
    }

    public Map<Integer, Long> getBidMap() {
        return bidMap;
    }

    public Map<Integer, Long> getAskMap() {
        return askMap;
    }

    public long getSizeFor(boolean isBid, int price, long defaultSize) {
        Long size = (isBid ? bidMap : askMap).get(price);
        return size == null ? defaultSize : size;
    }

    public boolean isEmpty() {
        return bidMap.isEmpty() && askMap.isEmpty();
    }

    /** @return best bid price, or Integer.MIN_VALUE if there are no bids */
    public int getBestBidPriceOrNone() {
        return bidMap.isEmpty() ? NO_BID : bidMap.firstKey();
    }

    /** @return best ask price, or Integer.MAX_VALUE if there are no asks */
    public int getBestAskPriceOrNone() {
        return askMap.isEmpty() ? NO_ASK : askMap.firstKey();
    }

    /** @return lowest bid price, or Integer.MIN_VALUE if there are no bids */
    public int getWorstBidPriceOrNone() {
        return bidMap.isEmpty() ? NO_BID : bidMap.lastKey();
    }

    /** @return highest ask price, or Integer.MAX_VALUE if there are no asks */
    public int getWorstAskPriceOrNone() {
        return askMap.isEmpty() ? NO_ASK : askMap.lastKey();
    }

    /** @return middle between best bid and best ask, NaN if a side is empty */
    public double getMidPriceOrNan() {
        if (bidMap.isEmpty() || askMap.isEmpty()) {
            return Double.NaN;
        }
        return (bidMap.firstKey() + (double) askMap.firstKey()) / 2;
    }
}

/*
 * Holds an order book snapshot taken at one time, as a map from a double key to an inner map of
 * integers, with event type NONE.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.Map;

import velox.api.layer1.datastructure.events.Event;

public class DepthSnapshotEvent extends Event {

    public Map<Double, Map<Integer, Integer>> levels = new HashMap<>();
    
    public DepthSnapshotEvent(long time) {
        super(time, EventType.NONE);
    }

    @Override
    public Object clone() {
        DepthSnapshotEvent x = new DepthSnapshotEvent(time);
        for (Map.Entry<Double, Map<Integer, Integer>> e : levels.entrySet()) {
            x.levels.put(e.getKey(), (Map<Integer, Integer>) ((HashMap) e.getValue()).clone());
        }
        return x;
    }
    
}

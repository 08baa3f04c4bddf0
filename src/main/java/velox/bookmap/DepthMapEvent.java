/*
 * Event of type NONE holding a map per price level; clone returns an object whose outer and inner
 * maps can be changed without touching the original.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.Map;

import velox.api.layer1.datastructure.events.Event;

public class DepthMapEvent extends Event {

	public Map<Double, Map<Integer, Integer>> levels = new HashMap<Double, Map<Integer, Integer>>();

	public DepthMapEvent(long time) {
		super(time, EventType.NONE);
	}

	@Override
	public Object clone() {
		DepthMapEvent copy = new DepthMapEvent(time);
		for (Map.Entry<Double, Map<Integer, Integer>> entry : levels.entrySet()) {
			// The cast requires every inner map to be a HashMap, otherwise it throws
			// ClassCastException.
			copy.levels.put(entry.getKey(), (Map<Integer, Integer>) ((HashMap<Integer, Integer>) entry.getValue()).clone());
		}
		return copy;
	}
}

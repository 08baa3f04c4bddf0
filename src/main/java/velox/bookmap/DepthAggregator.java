/*
 * Folds depth events into a DepthAggregationEvent. Each event sets the size at its price on the
 * bid or ask side, so a later entry for the same price replaces an earlier one. Merging copies the
 * source's levels over the destination's on both sides.
 */
package velox.bookmap;

import velox.api.layer1.datastructure.events.DepthAggregationEvent;

/**
 * A stateless implementation of SeriesAccessor for depth events
 */
public class DepthAggregator {

	public DepthAggregationEvent createEvent(long time) {
		return new DepthAggregationEvent(time);
	}

	public void addEntry(DepthAggregationEvent aggregationEvent, DepthEvent value) {
		aggregationEvent.getMap(value.isBid).put(value.price, value.size);
	}

	public void mergeEvents(DepthAggregationEvent destination, DepthAggregationEvent source) {
		destination.getMap(true).putAll(source.getMap(true));
		destination.getMap(false).putAll(source.getMap(false));
	}

}

/*
 * Compresses a run of market-by-order events into one MboAggregationEvent with two maps: orders
 * first sent inside the window, and changes to orders that existed before it. A send adds to the
 * first map. A cancel or replace edits the entry there if the order was sent inside the window;
 * otherwise it records a removal or a new price and size in the second map. Merging replays one
 * aggregate's changes onto another, then adds its new orders.
 */
package velox.bookmap;

import java.util.Map;

import velox.api.layer1.datastructure.events.MboAggregationEvent;

public class MboAggregator {

	public MboAggregationEvent createEvent(long time) {
		return new MboAggregationEvent(time);
	}

	public void addEntry(MboAggregationEvent aggregationEvent, MboOrderEvent value) {
		String orderId = value.orderId;
		if (value.getClass() == MboSendEvent.class) {
			MboSendEvent mboSendEvent = (MboSendEvent) value;
			aggregationEvent.newOrders.put(orderId, new MboAggregationEvent.Order(mboSendEvent.isBid, mboSendEvent.price, mboSendEvent.size));
		} else if (value.getClass() == MboCancelEvent.class) {
			removeOrder(aggregationEvent, orderId);
		} else if (value.getClass() == MboReplaceEvent.class) {
			MboReplaceEvent mboReplaceEvent = (MboReplaceEvent) value;
			putUpdate(aggregationEvent, orderId, mboReplaceEvent.price, mboReplaceEvent.size);
		} else {
			throw new IllegalArgumentException("value has unsupported type " + value.getClass());
		}
	}
	
	/**
	 * Cancelling an order sent in the same window just drops it; only an order from before the
	 * window needs a REMOVAL marker.
	 */
	private static void removeOrder(MboAggregationEvent aggregationEvent, String orderId) {
		if (aggregationEvent.newOrders.remove(orderId) == null) {
			aggregationEvent.updates.put(orderId, MboAggregationEvent.PriceSizeUpdate.REMOVAL);
		}
	}
	
	/**
	 * Keeps a new order's side and replaces its price and size; a send of 10 at 100 followed by a
	 * replace to 5 at 101 leaves one new order of 5 at 101.
	 */
	private static void putUpdate(MboAggregationEvent aggregationEvent, String orderId, int price, int size) {
		MboAggregationEvent.Order removed = aggregationEvent.newOrders.remove(orderId);
		if (removed == null) {
			aggregationEvent.updates.put(orderId, new MboAggregationEvent.PriceSizeUpdate(price, size));
		} else {
			aggregationEvent.newOrders.put(orderId, new MboAggregationEvent.Order(removed.isBid, price, size));
		}
	}

	public void mergeEvents(MboAggregationEvent aggregatedEvent, MboAggregationEvent source) {
		for (
				Map.Entry<String, MboAggregationEvent.PriceSizeUpdate> update : 
				source.updates.entrySet()) {
			String orderId = update.getKey();
			MboAggregationEvent.PriceSizeUpdate priceSizeUpdate = update.getValue();
			
			// A change with size zero is treated as a removal.
			if (priceSizeUpdate.size == 0) {
				removeOrder(aggregatedEvent, orderId);
			} else {
				putUpdate(aggregatedEvent, orderId, priceSizeUpdate.price, priceSizeUpdate.size);
			}
		}
		// Source new orders are added last and overwrite any entry with the same id.
		aggregatedEvent.newOrders.putAll(source.newOrders);
	}

}

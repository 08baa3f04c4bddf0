/*
 * Base for market-by-order events; adds the id of the affected order to the event's time and type.
 */
package velox.bookmap;

import velox.api.layer1.datastructure.events.Event;

public class MboOrderEvent extends Event {

	
	public final String orderId;
	
	public MboOrderEvent(long time, EventType eventType, String orderId) {
		super(time, eventType);
		this.orderId = orderId;
	}

}

/*
 * Event of a given type tied to an order identifier string.
 */
package velox.bookmap;

import velox.api.layer1.datastructure.events.Event;

public class MboEvent extends Event {

	public final String orderId;

	public MboEvent(long time, EventType type, String orderId) {
		super(time, type);
		this.orderId = orderId;
	}
}

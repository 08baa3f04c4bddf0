/*
 * Event with only a time and the SKIPPED type; its toString prints only the time.
 */
package velox.bookmap;

import velox.api.layer1.datastructure.events.Event;

public class SkippedEvent extends Event {

	public SkippedEvent(long time) {
		super(time, EventType.SKIPPED);
	}
	
	@Override
	public String toString() {
		return "t: " + time;
	}

}

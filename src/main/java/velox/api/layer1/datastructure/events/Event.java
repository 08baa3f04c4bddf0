package velox.api.layer1.datastructure.events;

import velox.bookmap.EventType;

/** Base of the timed events that are recorded and replayed. */
public class Event {
    public final long time;
    public final EventType type;

    public Event(long time, EventType type) {
        this.time = time;
        this.type = type;
    }
}

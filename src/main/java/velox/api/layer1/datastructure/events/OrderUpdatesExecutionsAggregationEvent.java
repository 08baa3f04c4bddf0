package velox.api.layer1.datastructure.events;

import java.util.ArrayList;
import java.util.List;

/** Order updates and executions of an interval, in order ({@link OrderUpdatedEvent}, {@link OrderExecutedEvent}). */
public class OrderUpdatesExecutionsAggregationEvent {
    public final long time;
    public final List<Event> orderUpdates = new ArrayList<>();

    public OrderUpdatesExecutionsAggregationEvent(long time) {
        this.time = time;
    }
}

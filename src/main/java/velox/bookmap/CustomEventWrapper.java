/*
 * Wraps an event generated by a strategy as a timestamped event of type CUSTOM_GENERATED_EVENT,
 * keeping the original object unchanged.
 */
package velox.bookmap;

import velox.api.layer1.datastructure.events.Event;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEvent;

public class CustomEventWrapper extends Event {

    public final CustomGeneratedEvent customEvent;

    public CustomEventWrapper(long time, CustomGeneratedEvent customEvent) {
        super(time, EventType.CUSTOM_GENERATED_EVENT);
        this.customEvent = customEvent;
    }

}

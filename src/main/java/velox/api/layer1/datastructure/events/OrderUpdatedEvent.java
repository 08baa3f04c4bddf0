package velox.api.layer1.datastructure.events;

import velox.api.layer1.data.OrderInfoUpdate;
import velox.bookmap.EventType;

public class OrderUpdatedEvent extends Event {
    public final OrderInfoUpdate orderInfoUpdate;

    public OrderUpdatedEvent(long time, OrderInfoUpdate orderInfoUpdate) {
        super(time, EventType.ORDER_UPDATED);
        this.orderInfoUpdate = orderInfoUpdate;
    }
}

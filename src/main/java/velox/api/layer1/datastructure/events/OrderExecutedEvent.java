package velox.api.layer1.datastructure.events;

import velox.api.layer1.data.ExecutionInfo;
import velox.bookmap.EventType;

public class OrderExecutedEvent extends Event {
    public final ExecutionInfo executionInfo;

    public OrderExecutedEvent(long time, ExecutionInfo executionInfo) {
        super(time, EventType.ORDER_EXECUTED);
        this.executionInfo = executionInfo;
    }
}

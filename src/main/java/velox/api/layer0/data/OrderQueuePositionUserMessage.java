package velox.api.layer0.data;

import velox.api.layer1.activation.Layer1ApiPublic;

@Deprecated
@Layer1ApiPublic
public class OrderQueuePositionUserMessage {

    public final String orderId;
    public final int position;

    public OrderQueuePositionUserMessage(String orderId, int position) {
        this.orderId = orderId;
        this.position = position;
    }

}

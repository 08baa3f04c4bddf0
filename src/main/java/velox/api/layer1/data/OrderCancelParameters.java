package velox.api.layer1.data;

public class OrderCancelParameters extends OrderUpdateParameters {
    public final long batchId;
    public final boolean batchEnd;

    public OrderCancelParameters(String orderId) {
        super(orderId);
        // a single cancel is no part of a batch
        this.batchId = -1;
        this.batchEnd = true;
    }

    @Override
    public String toString() {
        return "OrderCancelParameters [orderId=" + orderId + ", batchId=" + batchId + ", batchEnd=" + batchEnd + "]";
    }
}

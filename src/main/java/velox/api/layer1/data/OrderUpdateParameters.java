package velox.api.layer1.data;

public abstract class OrderUpdateParameters {
    public final String orderId;

    protected OrderUpdateParameters(String orderId) {
        this.orderId = orderId;
    }
}

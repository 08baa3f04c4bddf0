/*
 * Mutable record of a tracked order, holding its id, armed and active flags and timeout; the id
 * constructor arms and activates it with 30000 ms.
 */
package velox.bookmap;

public final class OrderTrackingState {
    public OrderTrackingState(String orderId, long detectedProviderChange) {
        armed = true;
        active = true;
        this.orderId = orderId;
        timeoutMillis = 30000;
    }

    public OrderTrackingState() {

    }
    public boolean armed;
    public boolean active;
    public String orderId;
    public long timeoutMillis;
}

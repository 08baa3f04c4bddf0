/*
 * Passes order updates down the relay, but drops a cancellation when another cancellation for the
 * same order id was forwarded less than one second earlier by the provider's clock. Other updates
 * always pass.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.OrderCancelParameters;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.layers.Layer1ApiRelay;

public class OrderCancelDeduplicator extends Layer1ApiRelay {

    /**
     * 1000 ms as 1_000_000_000 ns, compared with values from provider.getCurrentTime().
     */
    private final static long duplicateWindowNs = TimeUnit.MILLISECONDS.toNanos(1000);

    private Map<String, Long> lastCancelTimes = new HashMap<>();

    public OrderCancelDeduplicator(Layer1ApiProvider provider) {
        super(provider);
    }

    @Override
    public void updateOrder(OrderUpdateParameters parameters) {

        boolean dropped = false;

        if (parameters instanceof OrderCancelParameters) {
            OrderCancelParameters cancel = (OrderCancelParameters) parameters;
            long currentTime = provider.getCurrentTime();

            // Locking on the map makes the check and the update of an order's time one step across
            // threads.
            synchronized (lastCancelTimes) {

                String orderId = cancel.orderId;
                if (currentTime < lastCancelTimes.getOrDefault(orderId, 0L) + duplicateWindowNs) {
                    Log.info("Order cancellation dropped as duplicate, orderId=" + orderId);
                    // A dropped cancel does not refresh the stored time: cancels at 5.0 s, 5.4 s
                    // and 6.0 s send the first and third, since 6.0 is not below 5.0 + 1.0.
                    dropped = true;
                } else {
                    lastCancelTimes.put(orderId, currentTime);
                }
            }
        }

        if (!dropped) {
            super.updateOrder(parameters);
        }
    }
}

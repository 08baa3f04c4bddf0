/*
 * Passes every order update through except cancels that repeat an order id within one window after
 * the last accepted cancel for it. Other update types are never held back.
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

/**
 * Drops cancel requests repeated for the same order within one second of the previous one.
 */
public final class DuplicateCancelFilter extends Layer1ApiRelay {
    /**
     * One second in nanoseconds. It is added to provider.getCurrentTime() values, so those values
     * are treated as nanoseconds.
     */
    private static final long DUPLICATE_WINDOW_NANOS = TimeUnit.MILLISECONDS.toNanos(1000);

    private Map<String, Long> lastCancelTimes = new HashMap<>();

    public DuplicateCancelFilter(Layer1ApiProvider p) {
        super(p);
    }
    
    @Override
    public final void updateOrder(OrderUpdateParameters orderUpdateParameters) {
        boolean drop = false;
        
        if (orderUpdateParameters instanceof OrderCancelParameters) {
            OrderCancelParameters cp = (OrderCancelParameters) orderUpdateParameters;
            
            long now = provider.getCurrentTime();
            
            // The map itself is the lock, keeping the read and the put as one step.
            synchronized (lastCancelTimes) {
                String orderId = cp.orderId;
                long lastCancelTime = lastCancelTimes.getOrDefault(orderId, 0L);
                
                // Example: a cancel is accepted at t, and a repeat at t+0.4 s is dropped without
                // updating the stored time. A repeat at t+1.0 s is then accepted and restarts the
                // window.
                if (now < lastCancelTime + DuplicateCancelFilter.DUPLICATE_WINDOW_NANOS) {
                    Log.info("Order cancellation dropped as duplicate, orderId=" + orderId);
                    drop = true;
                } else {
                    lastCancelTimes.put(orderId, now);
                }
            }
        }
        
        if (!drop) {
            super.updateOrder(orderUpdateParameters);
        }
    }
}

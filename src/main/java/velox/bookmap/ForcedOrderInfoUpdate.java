/*
 * Builds an order update from an OrderInfo and adds a nanosecond timestamp, plus mutable enabled
 * and marked flags that start as true and false.
 */
package velox.bookmap;

import java.util.Date;

import velox.api.layer1.data.OrderInfo;
import velox.api.layer1.data.OrderInfoUpdate;

public class ForcedOrderInfoUpdate extends OrderInfoUpdate {

    private long timestampNanos;
    public boolean enabled = true;
    public boolean marked = false;
    
    public ForcedOrderInfoUpdate(OrderInfo info, long timestampNanos) {
        super(info);
        this.timestampNanos = timestampNanos;
    }
    
    /**
     * The value is in nanoseconds, and toString divides it by one million for its Date part.
     */
    public long getTimestamp() {
        return timestampNanos;
    }
    
    @Override
    public String toString() {
        return "Forced@ " + timestampNanos + " " + new Date(timestampNanos/1000000) + ": " + super.toString();
    }

}

/*
 * Wraps an execution report with a nanosecond timestamp and two mutable flags: enabled, which
 * starts true, and marked, which starts false.
 */
package velox.bookmap;

import java.util.Date;

import velox.api.layer1.data.ExecutionInfo;

public class ForcedExecutionInfo extends ExecutionInfo {

    private long timestampNanos;
    public boolean enabled = true;
    public boolean marked = false;
    
    public ForcedExecutionInfo(ExecutionInfo info, long timestampNanos) {
        // Copies each field of the given execution into a new instance instead of keeping a
        // reference to the original object.
        this(info.orderId, info.size, info.price, info.executionId, info.time, info.isSimulated, timestampNanos);
    }
    
    public ForcedExecutionInfo(String orderId, int size, double price, String executionId,
            long time, boolean isSimulated, long timestampNanos) {
        super(orderId, size, price, executionId, time, isSimulated);
        this.timestampNanos = timestampNanos;
    }
    
    public long getTimestampNanos() {
        return timestampNanos;
    }
    
    @Override
    public String toString() {
        // Divides nanoseconds by one million to get the milliseconds that Date needs, so
        // 1500000000 ns becomes 1500 ms.
        return "Forced@ " + timestampNanos + " " + new Date(timestampNanos/1000000) + ": " + super.toString();
    }

}

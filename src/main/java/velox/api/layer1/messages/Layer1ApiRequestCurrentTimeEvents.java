package velox.api.layer1.messages;

import java.util.concurrent.TimeUnit;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
public class Layer1ApiRequestCurrentTimeEvents {
    public static final long MIN_INTERVAL_NS = TimeUnit.MILLISECONDS.toNanos(100);

    public boolean isAdd;
    public final long startTimeNs;
    private final long intervalNs;

    public Layer1ApiRequestCurrentTimeEvents(boolean isAdd, long startTimeNs, long intervalNs) {
        this.isAdd = isAdd;
        this.startTimeNs = startTimeNs;
        this.intervalNs = intervalNs;
    }

    public long getIntervalNs() {
        return intervalNs;
    }

    public void setAdd(boolean isAdd) {
        this.isAdd = isAdd;
    }
}

/*
 * Holds a reset schedule: a start time in milliseconds, a repeat duration, and a flag that marks
 * the special point built by createSessionStartPoint.
 */
package velox.bookmap;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ReferencePoint {
    private long startTimeMs;
    /**
     * Gson reads and writes this field under the JSON key timeItem-v1; until it is set the point
     * repeats with TIMEITEM_NEVER.
     */
    @SerializedName("timeItem-v1")
    private DurationItem timeItem = DurationItem.TIMEITEM_NEVER;
    private boolean sessionStart;

    public long getStartTime() {
        return startTimeMs;
    }

    public void setStartTime(long startTime) {
        this.startTimeMs = startTime;
    }

    public DurationItem getTimeItem() {
        return timeItem;
    }

    public void setTimeItem(DurationItem timeItem) {
        this.timeItem = timeItem;
    }

    public void setSessionStart(boolean sessionStart) {
        this.sessionStart = sessionStart;
    }

    public boolean isSessionStart() {
        return sessionStart;
    }

    @Override
    public String toString() {
        return "Start " + new Date(startTimeMs) + " repeat " + timeItem;
    }

    public static ReferencePoint createSessionStartPoint() {
        ReferencePoint p = new ReferencePoint();
        // Builds a one-day repeat that starts at 0 ms, the epoch, and is flagged as the session
        // start.
        p.setTimeItem(new DurationItem("Session start", TimeUnit.DAYS.toSeconds(1)));
        p.setSessionStart(true);
        p.setStartTime(0);
        return p;
    }

}

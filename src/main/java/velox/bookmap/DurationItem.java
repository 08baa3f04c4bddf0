/*
 * Immutable span in seconds with a display name and two interval flags; equality looks only at the
 * seconds, and toString gives the name for display in lists.
 */
package velox.bookmap;

public class DurationItem {
    /**
     * Sentinel with -1 seconds; by equals it matches any item of -1 seconds.
     */
    public static final DurationItem TIMEITEM_NEVER = new DurationItem("never", -1, false, false);

    public final String name;
    public final int timeParamSeconds;
    public final boolean isNormalInterval;
    public final boolean isNanobarsInterval;

    private DurationItem() {
        name = null;
        timeParamSeconds = 0;
        isNormalInterval = false;
        isNanobarsInterval = false;
    }

    public DurationItem(String name, int timeParamSeconds, boolean isNormalInterval, boolean isNanobarsInterval) {
        this.name = name;
        this.timeParamSeconds = timeParamSeconds;
        this.isNormalInterval = isNormalInterval;
        this.isNanobarsInterval = isNanobarsInterval;
    }

    public DurationItem(String name, int timeParamSeconds) {
        this(name, timeParamSeconds, false, false);
    }

    public DurationItem(String name, long timeParamSeconds, boolean isNormalInterval, boolean isNanobarsInterval) {
        this(name, (int)timeParamSeconds, isNormalInterval, isNanobarsInterval);
        // Values above Integer.MAX_VALUE are rejected with IllegalArgumentException, after the
        // delegated constructor has already run on the narrowed value.
        if (timeParamSeconds > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Time parameter can be max of " + Integer.MAX_VALUE);
        }
    }

    public DurationItem(String name, long timeParamSeconds) {
        this(name, timeParamSeconds, false, false);
    }

    @Override
    public DurationItem clone() {
        return new DurationItem(name, timeParamSeconds, isNormalInterval, isNanobarsInterval);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DurationItem) {
            // Names and flags are ignored: an item of 60 seconds named 1 min equals one of 60
            // seconds named 60 sec.
            return ((DurationItem)obj).timeParamSeconds == timeParamSeconds;
        } else {
            // Other types fall back to identity, so they never compare equal to an item.
            return super.equals(obj);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}

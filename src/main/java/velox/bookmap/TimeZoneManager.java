/*
 * Holds the shared display time zone and a start time, and pushes zone changes to listeners.
 * Listeners are held weakly, so a component drops out once nothing else references it.
 */
package velox.bookmap;

import java.util.Collections;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

public class TimeZoneManager {
    private static long startMillis = System.currentTimeMillis();
    /**
     * Null until setTimeZone is first called.
     */
    private static TimeZone timeZone;
    private final static Set<TimeZoneListener> listeners = Collections.newSetFromMap(new WeakHashMap<TimeZoneListener, Boolean>());

    public static TimeZone getTimeZone() {
        return timeZone;
    }

    public static synchronized void setTimeZone(TimeZone newTimeZone) {
        TimeZoneManager.timeZone = newTimeZone;
        for (TimeZoneListener listener : listeners) {
            listener.onTimeZoneChanged(newTimeZone);
        }
    }

    public static synchronized void addListener(TimeZoneListener listener) {
        listeners.add(listener);
    }

    // Keeps the time of day of the given time and moves it onto the day of startMillis
    public static long alignToDay(long timeMillis) {
        long l = TimeUnit.DAYS.toMillis(1);
        long startOfDay = startMillis / l * l;
        // Days are counted from the epoch in UTC; with a start of 1.5 days and a time of 3.25
        // days, in millis, the result is 1.25 days.
        return timeMillis % l + startOfDay;
    }

    public static void setStartMillis(long startMillis) {
        TimeZoneManager.startMillis = startMillis;
    }
}

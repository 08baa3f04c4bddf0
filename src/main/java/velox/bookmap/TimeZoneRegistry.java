/*
 * Process-wide holder of the display time zone that pushes each change to registered components
 * and maps timestamps onto a reference day.
 */
package velox.bookmap;

import java.util.Collections;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

public final class TimeZoneRegistry {

  private static TimeZone timeZone;
  private static long startMillis = System.currentTimeMillis();
  
  /**
   * Weak keys let a listener be collected once nothing else references it, so components never
   * need to unregister.
   */
  private static final Set<TimeZoneListener> listeners = Collections.newSetFromMap(new WeakHashMap<>());

  public static TimeZone getTimeZone() {
    return timeZone;
  }

  public static synchronized void setTimeZone(TimeZone timeZone) {
    TimeZoneRegistry.timeZone = timeZone;
    for (TimeZoneListener listener : listeners) {
      listener.onTimeZoneChanged(timeZone);
    }
  }

  public static synchronized void addListener(TimeZoneListener listener) {
    listeners.add(listener);
  }

  /**
   * Keeps the time-of-day part and places it on the UTC day that contains startMillis. With
   * startMillis 90,000,000 and time 176,400,000, startOfDay is 86,400,000 and dayTime is
   * 3,600,000, giving 90,000,000.
   */
  public static long toDayTime(long time) {
    long dayMillisTime = TimeUnit.DAYS.toMillis(1);
    long startOfDay = startMillis / dayMillisTime * dayMillisTime;
    long dayTime = time % dayMillisTime;
    return dayTime + startOfDay;
  }

  public static void setStartMillis(long startMillis) {
    TimeZoneRegistry.startMillis = startMillis;
  }
}

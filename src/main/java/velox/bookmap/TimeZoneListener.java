/*
 * Callback that TimeZoneManager invokes on each registered listener when the zone is set.
 */
package velox.bookmap;

import java.util.TimeZone;

public interface TimeZoneListener {
    void onTimeZoneChanged(TimeZone newTimeZone);
}

/*
 * Shows a time as hours, minutes, seconds and zone name, and re-renders it in TimeZoneManager's
 * zone whenever that zone changes.
 */
package velox.bookmap;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.swing.JLabel;

public class ClockLabel extends JLabel implements TimeZoneListener{
    private DateFormat format = new SimpleDateFormat("HH:mm:ss (zzz)");
    private long time;

    public ClockLabel(long time) {
        setTime(time);
        onTimeZoneChanged(TimeZoneManager.getTimeZone());
        TimeZoneManager.addListener(this);
    }

    public void setTime(long time) {
        this.time = time;
        setText(format.format(time));
    }

    @Override
    public void onTimeZoneChanged(TimeZone newTimeZone) {
        format.setTimeZone(newTimeZone);
        // On a zone change the stored time is first moved onto the day of TimeZoneManager's start
        // time.
        setText(format.format(TimeZoneManager.alignToDay(time)));
    }
}

/*
 * Label that shows a stored timestamp as HH:mm:ss with the zone name and re-renders it whenever
 * the shared registry announces a new time zone.
 */
package velox.bookmap;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.swing.JLabel;

public final class TimeZoneLabel
    extends JLabel
    implements TimeZoneListener {
  
  private DateFormat formatter = new SimpleDateFormat("HH:mm:ss (zzz)");
  
  private long time;
  
  public TimeZoneLabel(long time) {
    setTime(time);
    onTimeZoneChanged(TimeZoneRegistry.getTimeZone());
    TimeZoneRegistry.addListener(this);
  }
  
  public void setTime(long time) {
    this.time = time;
    setText(formatter.format(time));
  }
  
  @Override
  public void onTimeZoneChanged(TimeZone timeZone) {
    formatter.setTimeZone(timeZone);
    // Unlike setTime, this path first moves the time onto the registry's reference day through
    // toDayTime.
    setText(formatter.format(TimeZoneRegistry.toDayTime(time)));
  }

}

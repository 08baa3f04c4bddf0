/*
 * Spinner that keeps its date editor's format in the registry's time zone and re-renders on each
 * zone change.
 */
package velox.bookmap;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

public final class TimeZoneSpinner
    extends JSpinner
    implements TimeZoneListener {

  public TimeZoneSpinner(SpinnerDateModel model) {
    super(model);
    TimeZoneRegistry.addListener(this);
  }
  
  @Override
  public void onTimeZoneChanged(TimeZone timeZone) {
    JComponent editor = getEditor();
    if (editor instanceof JSpinner.DateEditor) {
      JSpinner.DateEditor editor2 = (JSpinner.DateEditor)editor;
      SimpleDateFormat format = editor2.getFormat();
      format.setTimeZone(timeZone);
      // Notifies the spinner's change listeners, including its editor, so the text is shown in the
      // new zone.
      fireStateChanged();
    }
  }
  
  @Override
  public void setEditor(JComponent editor) {
    super.setEditor(editor);
    // Every new editor is immediately given the current zone.
    onTimeZoneChanged(TimeZoneRegistry.getTimeZone());
    fireStateChanged();
  }
  
}

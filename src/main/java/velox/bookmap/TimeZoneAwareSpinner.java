/*
 * Date spinner whose editor formats in TimeZoneManager's zone, applying the zone again when an
 * editor is set or the zone changes.
 */
package velox.bookmap;

import java.util.TimeZone;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

public class TimeZoneAwareSpinner extends JSpinner implements TimeZoneListener {
    public TimeZoneAwareSpinner(SpinnerDateModel spinnerDateModel) {
        super(spinnerDateModel);
        TimeZoneManager.addListener(this);
    }

    @Override
    public void onTimeZoneChanged(TimeZone newTimeZone) {
        JComponent editor = getEditor();
        if (editor instanceof DateEditor) {
            ((DateEditor) editor).getFormat().setTimeZone(newTimeZone);
            // A state change makes listeners, the editor among them, refresh; added listeners such
            // as SessionSettingsPanel's are notified too, though the value is the same.
            fireStateChanged();
        }
    }

    @Override
    public void setEditor(JComponent editor) {
        super.setEditor(editor);
        onTimeZoneChanged(TimeZoneManager.getTimeZone());
        fireStateChanged();
    }
}

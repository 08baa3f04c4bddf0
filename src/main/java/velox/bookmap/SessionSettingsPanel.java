/*
 * Builds one settings row for a reference point. A session start point gets a clock, a Daily label
 * and a button that opens session settings. Any other point gets an editable start time spinner, a
 * duration combo and a remove button. Edits are written straight into the ReferencePoint and then
 * reported through the Listener.
 */
package velox.bookmap;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.border.EmptyBorder;

import velox.gui.colors.Colors;

public class SessionSettingsPanel extends FixedHeightRow {
    /**
     * Combo choices in display order; the never item comes first, so it is the fallback when a
     * point's item is not in the list.
     */
    public static final DurationItem[] DURATION_ITEMS = {
            DurationItem.TIMEITEM_NEVER,
            new DurationItem("10 sec", TimeUnit.SECONDS.toSeconds(10)),
            new DurationItem("30 sec", TimeUnit.SECONDS.toSeconds(30)),
            new DurationItem("1 min", TimeUnit.MINUTES.toSeconds(1)),
            new DurationItem("2 min", TimeUnit.MINUTES.toSeconds(2)),
            new DurationItem("3 min", TimeUnit.MINUTES.toSeconds(3)),
            new DurationItem("4 min", TimeUnit.MINUTES.toSeconds(4)),
            new DurationItem("5 min", TimeUnit.MINUTES.toSeconds(5)),
            new DurationItem("10 min", TimeUnit.MINUTES.toSeconds(10)),
            new DurationItem("15 min", TimeUnit.MINUTES.toSeconds(15)),
            new DurationItem("20 min", TimeUnit.MINUTES.toSeconds(20)),
            new DurationItem("30 min", TimeUnit.MINUTES.toSeconds(30)),
            new DurationItem("1 hour", TimeUnit.HOURS.toSeconds(1)),
            new DurationItem("2 hour", TimeUnit.HOURS.toSeconds(2)),
            new DurationItem("4 hour", TimeUnit.HOURS.toSeconds(4)),
            new DurationItem("12 hour", TimeUnit.HOURS.toSeconds(12)),
            new DurationItem("1 day", TimeUnit.DAYS.toSeconds(1))
    };

    /**
     * onChange follows each edit, onRemove follows the trash button, and onSessionSettings comes
     * from the session start button.
     */
    public interface Listener {
        void onChange();
        void onRemove(ReferencePoint referencePoint);
        void onSessionSettings();
    }

    /**
     * These three stay null in session start rows, which setEnabled checks for.
     */
    private JComboBox<DurationItem> durationCombo;
    private JButton removeButton;
    private JSpinner startTimeSpinner;
    private FixedHeightRow panel = new FixedHeightRow(50);

    public SessionSettingsPanel(ReferencePoint referencePoint, Listener listener) {
        super(60);
        add(panel);
        panel.setBorder(new EmptyBorder(10, 0, 10, 0));

        if (referencePoint.isSessionStart()) {
            buildSessionStartControls(referencePoint, listener);
        } else {
            buildTimeControls(referencePoint, listener);
        }
    }

    private void buildTimeControls(ReferencePoint referencePoint, Listener listener) {
        // This spinner shows the date in TimeZoneManager's current zone and follows later zone
        // changes.
        startTimeSpinner = new TimeZoneAwareSpinner(new SpinnerDateModel());
        JSpinner.DateEditor de = new JSpinner.DateEditor(startTimeSpinner, "yyyy-MM-dd HH:mm:ss");
        startTimeSpinner.setEditor(de);
        // The value is set before the change listener is attached, so building the row neither
        // writes back to the point nor calls onChange.
        startTimeSpinner.setValue(new Date(referencePoint.getStartTime()));

        startTimeSpinner.addChangeListener(e -> {
            referencePoint.setStartTime(((Date) startTimeSpinner.getValue()).getTime());
            listener.onChange();
        });

        removeButton = new JButton();
        removeButton.setIcon(ImageUtils.getTintedIcon("resources/icons/buttons/trash.png", Colors.CVD_BUTTON_DEFAULT, ImageUtils.BlendMode.MULTIPLICATION, AppConfig.invertIcons));
        removeButton.setRolloverIcon(ImageUtils.getTintedIcon("resources/icons/buttons/trash.png", Colors.CVD_BUTTON_HOVER, ImageUtils.BlendMode.MULTIPLICATION, AppConfig.invertIcons));
        removeButton.setBackground(Colors.TRANSPARENT);

        removeButton.addActionListener(e -> listener.onRemove(referencePoint));

        durationCombo = new JComboBox<>(DURATION_ITEMS);
        durationCombo.setMaximumRowCount(DURATION_ITEMS.length);
        // Matching uses DurationItem equals, so only the seconds count, and a missing item selects
        // index 0, the never item. This also runs before the action listener exists, so it
        // triggers no callback.
        durationCombo.setSelectedIndex(indexOfItem(referencePoint.getTimeItem()));
        durationCombo.addActionListener(e -> {
            referencePoint.setTimeItem((DurationItem) durationCombo.getSelectedItem());
            listener.onChange();
        });

        startTimeSpinner.setEnabled(!referencePoint.isSessionStart());
        durationCombo.setEnabled(!referencePoint.isSessionStart());

        panel.addCells(startTimeSpinner, durationCombo, removeButton);
    }

    private void buildSessionStartControls(ReferencePoint referencePoint, Listener listener) {
        JButton button;
        button= new JButton("Session start settings");
        button.addActionListener(e -> listener.onSessionSettings());
        if (referencePoint.isSessionStart()) {
            button = new JButton("Session start settings");
            button.addActionListener(e -> listener.onSessionSettings());
        }

        // The clock renders the start time in the current zone and updates when the zone changes.
        panel.addCells(new ClockLabel(referencePoint.getStartTime()), new JLabel("Daily"), button);
    }

    private int indexOfItem(DurationItem item) {
        // Linear search returning 0 when nothing matches, including a null item.
        for (int i = 0; i < DURATION_ITEMS.length; i++) {
            if (DURATION_ITEMS[i].equals(item)) {
                return i;
            }
        }

        return 0;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // For session start rows only the row itself changes, since the forwarded controls do not
        // exist there.
        super.setEnabled(enabled);

        if (startTimeSpinner != null) startTimeSpinner.setEnabled(enabled);
        if (durationCombo != null) durationCombo.setEnabled(enabled);
        if (removeButton != null) removeButton.setEnabled(enabled);
    }
}

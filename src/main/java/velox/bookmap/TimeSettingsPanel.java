/*
 * Builds one settings row for a reset point and reports edits to a listener. A session-start point
 * shows a time label, a Daily label and a button that opens session settings. Any other point gets
 * a date-time spinner, an interval combo and a trash button, and each of these writes its value
 * back into the reset point before notifying the listener. setEnabled then toggles whichever of
 * those editors exist.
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

public final class TimeSettingsPanel
    extends SettingsRowPanel {
  
  /**
   * Callbacks the panel fires; onTrashClicked passes back the reset point this row edits.
   */
  public static interface TimeSettingsListener {
    public void onSettingsChanged();
    
    public void onTrashClicked(ResetPoint resetPoint);
    
    public void onSessionSettingsClicked();
  }
  
  /**
   * Choices for the interval combo, in display order; the first entry is the NEVER item with -1
   * seconds.
   */
  public static final TimeItem[] timeItems = new TimeItem[] {
        TimeItem.TIMEITEM_NEVER,
        new TimeItem("10 sec", TimeUnit.SECONDS.toSeconds(10)),
        new TimeItem("30 sec", TimeUnit.SECONDS.toSeconds(30)),
        new TimeItem("1 min", TimeUnit.MINUTES.toSeconds(1)),
        new TimeItem("2 min", TimeUnit.MINUTES.toSeconds(2)),
        new TimeItem("3 min", TimeUnit.MINUTES.toSeconds(3)),
        new TimeItem("4 min", TimeUnit.MINUTES.toSeconds(4)),
        new TimeItem("5 min", TimeUnit.MINUTES.toSeconds(5)),
        new TimeItem("10 min", TimeUnit.MINUTES.toSeconds(10)),
        new TimeItem("15 min", TimeUnit.MINUTES.toSeconds(15)),
        new TimeItem("20 min", TimeUnit.MINUTES.toSeconds(20)),
        new TimeItem("30 min", TimeUnit.MINUTES.toSeconds(30)),
        new TimeItem("1 hour", TimeUnit.HOURS.toSeconds(1)),
        new TimeItem("2 hour", TimeUnit.HOURS.toSeconds(2)),
        new TimeItem("4 hour", TimeUnit.HOURS.toSeconds(4)),
        new TimeItem("12 hour", TimeUnit.HOURS.toSeconds(12)),
        new TimeItem("1 day", TimeUnit.DAYS.toSeconds(1))
    };
  
  /**
   * Finds the entry with the same seconds value, since TimeItem.equals compares only that, and
   * returns 0, the NEVER entry, when nothing matches. The bound 17 equals the array length.
   */
  private static int indexOfTimeItem(TimeItem timeItem) {
    for (int i = 0; i < 17; i++) {
      if(timeItems[i].equals(timeItem)){
        return i;
      }
    }
    return 0;
  }
  
  /**
   * Inner row that receives the three controls of this panel.
   */
  private SettingsRowPanel rowPanel = new SettingsRowPanel(50);
  /**
   * These three stay null for a session-start point, which is why setEnabled checks each one.
   */
  private JSpinner timeSpinner;
  private JComboBox<TimeItem> intervalCombo;
  private JButton trashButton;
  
  public TimeSettingsPanel(ResetPoint resetPoint, TimeSettingsListener listener) {
    super(60);
    add(rowPanel);
    
    rowPanel.setBorder(new EmptyBorder(10,0,10,0));
    
    if (resetPoint.isSessionStart()) {
      // Shows the stored start time as a time of day in the registry's time zone, with no editor.
      JLabel timeLabel = new TimeZoneLabel(resetPoint.getStartTime());

      JLabel dailyLabel = new JLabel("Daily");
      
      JButton sessionSettingsButton = new JButton("Session start settings");
      sessionSettingsButton.addActionListener(l -> listener.onSessionSettingsClicked());  
      
      if (resetPoint.isSessionStart()) {
        sessionSettingsButton = new JButton("Session start settings");
        sessionSettingsButton.addActionListener(l -> listener.onSessionSettingsClicked());
      }
      
      rowPanel.addRow(timeLabel, dailyLabel, sessionSettingsButton);
    } else {
      timeSpinner = new TimeZoneSpinner(new SpinnerDateModel());
      // The editor is set before the change listener is attached, so the state-change events
      // TimeZoneSpinner fires from setEditor do not reach that listener.
      JSpinner.DateEditor editor = new JSpinner.DateEditor(timeSpinner, "yyyy-MM-dd HH:mm:ss");
      timeSpinner.setEditor(editor);
      timeSpinner.setValue(new Date(resetPoint.getStartTime()));
      // Copies the spinner's date into the reset point as epoch milliseconds. A time-zone change
      // also fires this listener through TimeZoneSpinner.
      timeSpinner.addChangeListener(l -> {
        resetPoint.setStartTime(((Date)timeSpinner.getValue()).getTime());
        listener.onSettingsChanged();
      });
      
      trashButton = new JButton();
      trashButton.setIcon(ImageUtils.loadTintedIcon("resources/icons/buttons/trash.png", Colors.CVD_BUTTON_DEFAULT, ImageUtils.TintMode.RGB_TINT));
      trashButton.setRolloverIcon(ImageUtils.loadTintedIcon("resources/icons/buttons/trash.png", Colors.CVD_BUTTON_HOVER, ImageUtils.TintMode.RGB_TINT));
      trashButton.setBackground(Colors.TRANSPARENT);
      
      trashButton.putClientProperty(ComponentKind.class, ComponentKind.TOOLSBAR);
      trashButton.addActionListener(l -> listener.onTrashClicked(resetPoint));
      
      intervalCombo = new JComboBox<>(timeItems);
      intervalCombo.setMaximumRowCount(17);
      // An interval that is not in the list selects NEVER.
      intervalCombo.setSelectedIndex(indexOfTimeItem(resetPoint.getTimeItem()));
      intervalCombo.addActionListener(l -> {
        resetPoint.setTimeItem((TimeItem)intervalCombo.getSelectedItem());
        listener.onSettingsChanged();
      });
      
      timeSpinner.setEnabled(!resetPoint.isSessionStart());
      intervalCombo.setEnabled(!resetPoint.isSessionStart());
      
      rowPanel.addRow(timeSpinner, intervalCombo, trashButton);
    }
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    if (timeSpinner != null) {
      timeSpinner.setEnabled(enabled);
    }
    if (intervalCombo != null) {
      intervalCombo.setEnabled(enabled);
    }
    if (trashButton != null) {
      trashButton.setEnabled(enabled);
    }
  }
  
}

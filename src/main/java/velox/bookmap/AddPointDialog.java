/*
 * Shows a small non-resizable dialog where the user picks a first reset time and a reset interval,
 * and hands them to an AddPointListener as a new ReferencePoint. The constructor stores the
 * listener and a reference time, builds the widgets, then packs. OK reads both widgets into the
 * point and calls onAdd. CANCEL calls onCancel. Either button then only hides the dialog.
 */
package velox.bookmap;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

public class AddPointDialog extends EscapableDialog {

    /**
     * Callback pair fired by the two buttons; one button press runs exactly one of them, before
     * the dialog is hidden.
     */
    public interface AddPointListener {
        void onAdd(ReferencePoint point);

        void onCancel();
    };

    private AddPointListener listener;
    /**
     * Initial spinner value in nanoseconds; it is divided by 1,000,000 to get the milliseconds a
     * Date needs.
     */
    private long referenceTime;

    public AddPointDialog(AddPointListener listener, long referenceTime) {
        super((Dialog) null, false, true);
        this.listener = listener;
        this.referenceTime = referenceTime;
        setTitle("Add point");
        buildLayout();
        // Closing through the window frame disposes the dialog without calling either listener
        // method.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // Packing after buildLayout sizes the window to the finished layout; packing before it
        // would size an empty dialog.
        pack();
        setResizable(false);
    }

    private void buildLayout() {
        setLayout(new GridBagLayout());
        JPanel mainPanel = new JPanel(new GridBagLayout());

        // Row counter that advances only after the right-hand component, so each label shares a
        // row with its field (title 0, time 1, interval 2).
        int i = 0;
        JLabel title = new JLabel("Configure reference point");
        JLabel dateLabel = new JLabel("First reset time:");
        JLabel timeItemSelectorLabel = new JLabel("Reset interval:");
        JSpinner dateTimeSpinner = new JSpinner(new SpinnerDateModel());
        dateTimeSpinner.setEditor(new JSpinner.DateEditor(dateTimeSpinner, "yyyy-MM-dd HH:mm:ss"));
        // Example: a referenceTime of 1,500,000,000,000,000,000 ns becomes a Date of
        // 1,500,000,000,000 ms.
        dateTimeSpinner.setValue(new Date(referenceTime / 1000000));
        JComboBox<DurationItem> timeItemSelector = new JComboBox<>(SessionSettingsPanel.DURATION_ITEMS);
        timeItemSelector.setMaximumRowCount(SessionSettingsPanel.DURATION_ITEMS.length);
        // Selects the first duration entry; this needs SessionSettingsPanel.DURATION_ITEMS to be
        // non-empty, because an empty combo box rejects index 0.
        timeItemSelector.setSelectedIndex(0);
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = i++;
        c.weightx = 1;
        // The title spans both columns, above the label and field pairs.
        c.gridwidth = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        mainPanel.add(title, c);
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = i;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        c.gridwidth = 1;
        mainPanel.add(dateLabel, c);
        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = i++;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        c.gridwidth = 1;
        mainPanel.add(dateTimeSpinner, c);
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = i;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        c.gridwidth = 1;
        mainPanel.add(timeItemSelectorLabel, c);
        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = i++;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        c.gridwidth = 1;
        mainPanel.add(timeItemSelector, c);
        JPanel panelButtons = new JPanel(new GridBagLayout());
        JButton buttonOk = new JButton("OK");
        buttonOk.addActionListener(e -> {
            ReferencePoint rp = new ReferencePoint();
            rp.setTimeItem((DurationItem) timeItemSelector.getSelectedItem());
            // The point's start time is stored in milliseconds, not in the nanoseconds the dialog
            // was given.
            rp.setStartTime(((Date) dateTimeSpinner.getValue()).getTime());
            listener.onAdd(rp);
            // Hides the dialog rather than disposing it, after the listener has run.
            setVisible(false);
        });
        JButton buttonCancel = new JButton("CANCEL");
        buttonCancel.addActionListener(e -> {
            listener.onCancel();
            setVisible(false);
        });
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        panelButtons.add(buttonOk, c);
        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        panelButtons.add(buttonCancel, c);
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        add(mainPanel, c);
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 5, 0, 5);
        // The separator sits in row 1 with zero top and bottom insets, between the form in row 0
        // and the buttons in row 2.
        add(new JSeparator(JSeparator.HORIZONTAL), c);
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 2;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        add(panelButtons, c);
    }

}

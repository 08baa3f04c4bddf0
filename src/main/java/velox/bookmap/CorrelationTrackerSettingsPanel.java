/*
 * Builds a Swing panel of controls for one correlation-tracker feed, laid out in a two-column
 * grid: a separator, the feed name with a Remove button, a color picker and a line-style selector.
 * The constructor receives callbacks and wires each control to one of them, so the panel keeps no
 * settings state of its own and the owner reacts to removal, color changes and style changes. A
 * multiplier label and spinner sit in row 2 but are hidden. After construction, applyTooltip gives
 * the same tooltip to the child components.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.function.Consumer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import velox.api.layer1.correlationtracker.beans.CorrelationTrackerLineStyle;
import velox.api.layer1.messages.indicators.IndicatorColorInterface;
import velox.gui.colors.ColorsConfigItem;
import velox.gui.utils.GuiUtils;

public class CorrelationTrackerSettingsPanel extends JPanel {
    
    /**
     * Kept as a field, unlike the other controls, so code outside the constructor can reach it;
     * its listener runs removeCallback on each press.
     */
    public JButton removeButton;
    
    public CorrelationTrackerSettingsPanel(String alias, String feedname, IndicatorColorInterface colorsInterface, Color primaryColor, Runnable  removeCallback, Runnable colorChangeCallback, CorrelationTrackerLineStyle labelStyle, Consumer<CorrelationTrackerLineStyle> labelStyleChangeCallback) {
        // The last entry of each array, weighted Double.MIN_VALUE, is an extra slot beyond the
        // used cells; column 0 has weight 1.0 and takes all spare width, while column 1 keeps its
        // preferred size.
        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWidths = new int[]{0, 0, 0};
        gridBagLayout.rowHeights = new int[]{0, 0, 0, 0, 0};
        gridBagLayout.columnWeights = new double[]{1.0, 0.0, Double.MIN_VALUE};
        gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
        setLayout(gridBagLayout);

        JSeparator separator = new JSeparator();
        separator.setForeground(new Color(255, 0, 0));
        GridBagConstraints gbc_separator = new GridBagConstraints();
        gbc_separator.fill = GridBagConstraints.HORIZONTAL;
        // Spans both columns so the line runs across the full width of the panel.
        gbc_separator.gridwidth = 2;
        gbc_separator.insets = new Insets(0, 0, 5, 0);
        gbc_separator.gridx = 0;
        gbc_separator.gridy = 0;
        add(separator, gbc_separator);

        JLabel titleLabel = new JLabel(feedname);
        GridBagConstraints gbc_titleLabel = new GridBagConstraints();
        gbc_titleLabel.anchor = GridBagConstraints.WEST;
        gbc_titleLabel.insets = new Insets(0, 10, 5, 5);
        gbc_titleLabel.gridx = 0;
        gbc_titleLabel.gridy = 1;
        add(titleLabel, gbc_titleLabel);

        {
            removeButton = new JButton("Remove");
            removeButton.addActionListener(e -> {
                removeCallback.run();
            });
            GridBagConstraints gbc_removeButton = new GridBagConstraints();
            gbc_removeButton.fill = GridBagConstraints.HORIZONTAL;
            gbc_removeButton.insets = new Insets(0, 0, 5, 0);
            gbc_removeButton.gridx = 1;
            gbc_removeButton.gridy = 1;
            add(removeButton, gbc_removeButton);
        }
        
        {
            JLabel multiplierLabel = new JLabel("Multiplier:");
            GridBagConstraints gbc_multiplierLabel = new GridBagConstraints();
            gbc_multiplierLabel.anchor = GridBagConstraints.WEST;
            gbc_multiplierLabel.insets = new Insets(0, 10, 5, 5);
            gbc_multiplierLabel.gridx = 0;
            gbc_multiplierLabel.gridy = 2;
            add(multiplierLabel, gbc_multiplierLabel);
            // GridBagLayout skips invisible components, so row 2 takes no height while this label
            // and the spinner below stay hidden.
            multiplierLabel.setVisible(false);
            
            JSpinner spinner = new JSpinner();
            spinner.setModel(new SpinnerNumberModel(1.0, 0.01, 100.0, 0.01));
            GridBagConstraints gbc_spinner = new GridBagConstraints();
            gbc_spinner.insets = new Insets(0, 0, 5, 0);
            gbc_spinner.fill = GridBagConstraints.HORIZONTAL;
            gbc_spinner.gridx = 1;
            gbc_spinner.gridy = 2;
            add(spinner, gbc_spinner);
            spinner.setVisible(false);
        }
        

        {
            // The color item gets the full tracker label, so alias A and feed F give "Correlation
            // tracker: F on A"; color edits reach colorChangeCallback through a method reference.
            ColorsConfigItem colorsConfigItem = new ColorsConfigItem(CorrelationTrackerLabels.buildLabel(alias, feedname),
                    "Color", primaryColor, colorsInterface, colorChangeCallback::run);
            GridBagConstraints gbc = new GridBagConstraints();
            // This cell has no bottom inset because row 3 is the last row.
            gbc.insets = new Insets(0, 0, 0, 5);
            gbc.anchor = GridBagConstraints.WEST;
            gbc.gridx = 0;
            gbc.gridy = 3;
            add(colorsConfigItem, gbc);
        }
        
        {
            JComboBox comboBox = new JComboBox();
            DefaultComboBoxModel model = new DefaultComboBoxModel<CorrelationTrackerLineStyle>(CorrelationTrackerLineStyle.values());
            comboBox.setModel(model);
            // The initial style is selected before the action listener is attached, so
            // labelStyleChangeCallback is not called during construction.
            model.setSelectedItem(labelStyle);
            // Casts the selection back to the enum type and forwards it whenever the combo box
            // fires an action.
            comboBox.addActionListener(e -> {
                labelStyleChangeCallback.accept((CorrelationTrackerLineStyle) comboBox.getSelectedItem());
            });
            GridBagConstraints gbc_comboBox = new GridBagConstraints();
            gbc_comboBox.fill = GridBagConstraints.HORIZONTAL;
            gbc_comboBox.gridx = 1;
            gbc_comboBox.gridy = 3;
            add(comboBox, gbc_comboBox);
        }
    }

    /**
     * Walks the panel's components through GuiUtils and sets the same tooltip on each JComponent
     * it visits; other AWT components are left unchanged.
     */
    public void applyTooltip(String tooltip) {
        GuiUtils.doForEachComponentInPanel(this, c -> {
            if (c instanceof JComponent) {
                ((JComponent)c).setToolTipText(tooltip);
            }
        });
    }
}

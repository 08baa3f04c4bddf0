/*
 * Builds one settings row of a correlation tracker for a single instrument. The row holds a
 * separator, the instrument name with a Remove button, a hidden multiplier spinner, a color picker
 * and a line-style combo box. User actions go only to the callbacks passed into the constructor,
 * and the panel keeps no state of its own beyond the button field. A helper applies one tooltip to
 * the panel's components, and a static factory builds a button that shows an icon or, when the
 * icon cannot be loaded, falls back to text.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.function.Consumer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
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

public class CorrelationTrackerLinePanel extends JPanel {

    /**
     * Public and non-final; it is assigned in the constructor, and clicking it only runs the
     * onRemove callback.
     */
    public JButton removeButton;

    public CorrelationTrackerLinePanel(String alias, String instrumentAlias, IndicatorColorInterface colorInterface, Color color, Runnable onRemove,
            Runnable onColorChange, CorrelationTrackerLineStyle style, Consumer<CorrelationTrackerLineStyle> styleChangeCallback) {
        // The grid has two real columns and four real rows; the extra trailing entry in each
        // array, with weight Double.MIN_VALUE, is the usual GridBagLayout filler. Column 0 has
        // weight 1.0, so it takes all extra width and the controls in column 1 stay at their
        // preferred width.
        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWidths = new int[] { 0, 0, 0 };
        gridBagLayout.rowHeights = new int[] { 0, 0, 0, 0, 0 };
        gridBagLayout.columnWeights = new double[] { 1.0, 0.0, Double.MIN_VALUE };
        gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
        setLayout(gridBagLayout);

        JSeparator separator = new JSeparator();
        separator.setForeground(Color.RED);
        GridBagConstraints gbc_separator = new GridBagConstraints();
        gbc_separator.fill = GridBagConstraints.HORIZONTAL;
        // Spans both columns so the separator runs across the whole row 0.
        gbc_separator.gridwidth = 2;
        gbc_separator.insets = new Insets(0, 0, 5, 0);
        gbc_separator.gridx = 0;
        gbc_separator.gridy = 0;
        add(separator, gbc_separator);

        JLabel nameLabel = new JLabel(instrumentAlias);
        GridBagConstraints gbc_nameLabel = new GridBagConstraints();
        gbc_nameLabel.anchor = GridBagConstraints.WEST;
        gbc_nameLabel.insets = new Insets(0, 10, 5, 5);
        gbc_nameLabel.gridx = 0;
        gbc_nameLabel.gridy = 1;
        add(nameLabel, gbc_nameLabel);

        removeButton = new JButton("Remove");
        // The panel does not remove itself; taking it out of its parent is left to onRemove.
        removeButton.addActionListener(arg0 -> onRemove.run());
        GridBagConstraints gbc_removeButton = new GridBagConstraints();
        gbc_removeButton.fill = GridBagConstraints.HORIZONTAL;
        gbc_removeButton.insets = new Insets(0, 0, 5, 0);
        gbc_removeButton.gridx = 1;
        gbc_removeButton.gridy = 1;
        add(removeButton, gbc_removeButton);

        JLabel multiplierLabel = new JLabel("Multiplier:");
        GridBagConstraints gbc_multiplierLabel = new GridBagConstraints();
        gbc_multiplierLabel.anchor = GridBagConstraints.WEST;
        gbc_multiplierLabel.insets = new Insets(0, 10, 5, 5);
        gbc_multiplierLabel.gridx = 0;
        gbc_multiplierLabel.gridy = 2;
        add(multiplierLabel, gbc_multiplierLabel);
        // GridBagLayout skips invisible components, so row 2 takes no height while the label and
        // spinner stay hidden.
        multiplierLabel.setVisible(false);

        JSpinner spinner = new JSpinner();
        // The spinner starts at 1.0 and allows 0.01 to 100.0 in steps of 0.01. No listener is
        // attached, so its value is not reported anywhere.
        spinner.setModel(new SpinnerNumberModel(1.0, 0.01, 100.0, 0.01));
        GridBagConstraints gbc_spinner = new GridBagConstraints();
        gbc_spinner.insets = new Insets(0, 0, 5, 0);
        gbc_spinner.fill = GridBagConstraints.HORIZONTAL;
        gbc_spinner.gridx = 1;
        gbc_spinner.gridy = 2;
        add(spinner, gbc_spinner);
        spinner.setVisible(false);

        // The picker's label is built from both aliases; onColorChange::run adapts the Runnable to
        // the callback type that ColorsConfigItem expects.
        ColorsConfigItem colorsConfigItem =
                new ColorsConfigItem(CorrelationTrackerLabels.buildLabel(alias, instrumentAlias), "Color", color, colorInterface, onColorChange::run);

        GridBagConstraints gbc_colorLabel = new GridBagConstraints();
        gbc_colorLabel.anchor = GridBagConstraints.WEST;
        gbc_colorLabel.insets = new Insets(0, 0, 0, 5);
        gbc_colorLabel.gridx = 0;
        gbc_colorLabel.gridy = 3;
        add(colorsConfigItem, gbc_colorLabel);

        JComboBox<CorrelationTrackerLineStyle> comboBox = new JComboBox<>();
        DefaultComboBoxModel<CorrelationTrackerLineStyle> comboStyleModel = new DefaultComboBoxModel<>(CorrelationTrackerLineStyle.values());
        comboBox.setModel(comboStyleModel);
        // The initial style is selected before the listener is added on the next line, so building
        // the panel does not fire styleChangeCallback.
        comboStyleModel.setSelectedItem(style);
        // The combo model holds only enum values, so the cast cannot fail while an item is
        // selected.
        comboBox.addActionListener(e -> styleChangeCallback.accept((CorrelationTrackerLineStyle) comboBox.getSelectedItem()));
        GridBagConstraints gbc_comboBox = new GridBagConstraints();
        gbc_comboBox.fill = GridBagConstraints.HORIZONTAL;
        gbc_comboBox.gridx = 1;
        gbc_comboBox.gridy = 3;
        add(comboBox, gbc_comboBox);

    }

    public final void setToolTipForAll(String toolTip) {
        // Only JComponent children can hold tooltip text, so plain AWT components are skipped.
        GuiUtils.doForEachComponentInPanel(this, component -> {
            if (component instanceof JComponent) {
                ((JComponent) component).setToolTipText(toolTip);
            }
        });
    }

    public static JButton createButton(String iconName, String tooltip, String buttonText) {
        // icon stays null when iconName is null or when loading throws IOException; the exception
        // is swallowed and the button falls back to buttonText.
        ImageIcon icon = null;
        if (iconName != null) {
            try {
                icon = new ImageIcon(ImageUtils.loadImage(iconName, false));
            } catch (IOException e) {
            }
        }

        final JButton button = new JButton();

        // The tooltip is set in both branches, while buttonText is used only when no icon was
        // loaded.
        button.setToolTipText(tooltip);

        button.setBorderPainted(true);
        if (icon != null) {
            button.setIcon(icon);
            // The shared ButtonStyles background and style apply only to icon buttons; a text
            // button keeps the default look.
            button.setBackground(ButtonStyles.backgroundColor);
            ButtonStyles.applyStyle(button);
        } else {
            button.setText(buttonText);
        }
        return button;
    }

}

/*
 * Swing form for creating CVD indicators, with a title, a name field, positive and negative color
 * pickers, a CREATE button, and one row that shows either an error text or a blank hint of the
 * same size. A click asks the Listener whether the typed name is valid; if it is, the field is
 * cleared and onCreate gets the name and both chosen colors, otherwise the error row is shown.
 * randomizeColors picks a fresh color pair and resets the row, and setEnabled turns input on or
 * off.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import velox.api.layer1.layers.Layer1ApiCvdIndicator;
import velox.gui.colors.ColorsConfigItem;

/*
 * Panel which allows user to create new CVD indicators by a click of a button.
 */
public class NewCvdIndicatorPanel extends JPanel implements Randomizable {

    /**
     * The panel checks isNameValid first and calls onCreate only when it returns true, passing the
     * raw typed text and the pickers' current colors.
     */
    public interface Listener {
        void onCreate(String name, Color positiveColor, Color negativeColor);
        boolean isNameValid(String name);
    }

    /**
     * errorLabel and hintLabel sit in the same grid cell; setErrorVisible keeps exactly one of
     * them visible.
     */
    private JLabel errorLabel;
    private JLabel hintLabel;
    private JTextField nameField;
    private JButton createButton;

    private ColorsConfigItem positiveColor;
    private ColorsConfigItem negativeColor;

    private Listener listener;

    public NewCvdIndicatorPanel(Listener listener) {
        // Uses the JPanel constructor that takes no layout and turns off double buffering; a real
        // layout is set just below.
        super(null, false);
        this.listener = listener;

        setLayout(new GridBagLayout());

        JLabel titleLabel = new JLabel("Create new CVD indicator:");
        JLabel nameLabel = new JLabel("Name: ");
        // Each picker starts from the CVD indicator layer's color and gets a callback that does
        // nothing.
        positiveColor = new ColorsConfigItem("Positive values color", Layer1ApiCvdIndicator.positiveColor, null, () -> {});
        negativeColor = new ColorsConfigItem("Negative values color", Layer1ApiCvdIndicator.negativeColor, null, () -> {});

        nameField = new JTextField();
        // Fixes the preferred width at 200 while keeping the field's natural height.
        nameField.setPreferredSize(new Dimension(200, nameField.getPreferredSize().height));
        // The HTML break splits the message over two lines.
        errorLabel = new JLabel(
            "<html>"
            + "<b>Indicator name should be unique, not empty and<br>"
            + "contain only numbers, english letters and spaces</html></b>");
        hintLabel = new JLabel("");
        // The blank hint copies the error label's sizes, so swapping between them keeps the bottom
        // row the same size.
        hintLabel.setMinimumSize(errorLabel.getMinimumSize());
        hintLabel.setPreferredSize(errorLabel.getPreferredSize());
        hintLabel.setMaximumSize(errorLabel.getMaximumSize());

        createButton = new JButton("CREATE");

        // The name is read as typed, with no trimming, and is judged entirely by the listener.
        createButton.addActionListener(e -> {
            String name = nameField.getText();
            if (listener.isNameValid(name)) {
                // Setting null clears the field, ready for the next name, before the listener is
                // told.
                nameField.setText(null);
                listener.onCreate(name, positiveColor.getColor(), negativeColor.getColor());
            } else {
                setErrorVisible(true);
            }
        });

        // Grid row counter, raised after each block: title on 0, name label and field on 1,
        // positive color on 2, negative color on 3, button on 4, error or hint on 5.
        int y = 0;

        JPanel holder = new JPanel(new GridBagLayout());
        holder.setBorder(new EmptyBorder(0, 0, 0, 0));

        {
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = y;
            gbc.gridwidth = 2;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(5,5,5,5);
            holder.add(titleLabel, gbc);
            ++y;
        }

        {
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = y;
            gbc.gridwidth = 1;
            // The label and the field both weigh 1000, so the two columns share extra width
            // equally; the weight 1 of the two-column rows has no effect beside them.
            gbc.weightx = 1000;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(5,5,5,5);
            holder.add(nameLabel, gbc);

            gbc = new GridBagConstraints();
            gbc.gridx = 1;
            gbc.gridy = y;
            gbc.gridwidth = 1;
            gbc.weightx = 1000;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(5,5,5,5);
            holder.add(nameField, gbc);
            ++y;
        }

        {
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = y;
            gbc.gridwidth = 2;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(5,5,5,5);
            holder.add(positiveColor, gbc);
            ++y;
        }

        {
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = y;
            gbc.gridwidth = 2;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(5,5,5,5);
            holder.add(negativeColor, gbc);
            ++y;
        }

        {
            GridBagConstraints gbc = new GridBagConstraints();
            // The button sits in column 1 only, lining up under the name field rather than
            // spanning both columns.
            gbc.gridx = 1;
            gbc.gridy = y;
            gbc.gridwidth = 1;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            holder.add(createButton, gbc);
            gbc.insets = new Insets(5,5,5,5);
            ++y;
        }

        {
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = y;
            gbc.gridwidth = 2;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(5,5,5,5);
            // Both labels get the same constraints and overlap in one cell.
            holder.add(errorLabel, gbc);
            holder.add(hintLabel, gbc);
            ++y;
        }

        // Default constraints keep the holder at its preferred size, centered in this panel.
        add(holder);
        // Starts in the no-error state, with the hint shown.
        setErrorVisible(false);
    }

    private void setErrorVisible(boolean flag) {
        errorLabel.setVisible(flag);
        hintLabel.setVisible(!flag);
    }

    @Override
    public void randomizeColors() {
        // The first color comes from a random index, and the second is derived from it through
        // nextDistinctColor.
        Color positiveColorChoice = ColorGenerator.colorAt(new Random().nextInt());
        Color negativeColorChoice = ColorGenerator.nextDistinctColor(positiveColorChoice);

        negativeColor.setColor(negativeColorChoice, false);
        positiveColor.setColor(positiveColorChoice, false);

        // Hiding the error and focusing the name field are queued onto the Swing event thread,
        // after events already waiting there.
        SwingUtilities.invokeLater(() -> {
            setErrorVisible(false);
            nameField.requestFocusInWindow();
        });
    }

    /**
     * JPanel.setEnabled does not reach child components, so the field and button are switched by
     * hand; the color pickers and labels are left as they are.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        nameField.setEnabled(enabled);
        createButton.setEnabled(enabled);
    }
}

/*
 * Builds a Swing form for naming a new CVD indicator and choosing its positive and negative
 * colors. Clicking CREATE asks the CreateListener to validate the name. A valid name clears the
 * field and is passed with both colors to create. An invalid one swaps the blank info placeholder
 * for the error message. reset picks fresh random colors and hides the error, and setEnabled locks
 * or unlocks input.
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

public final class CvdIndicatorCreatePanel extends JPanel implements Resettable {

	/**
	 * Callback supplied by the owner: isValidName decides whether a name is accepted, and create
	 * receives that name plus the two chosen colors.
	 */
	public interface CreateListener {
		boolean isValidName(String name);
		void create(String name, Color positiveColor, Color negativeColor);
	}

	private JLabel errorLabel;
	private JLabel infoLabel;
	private JTextField nameField;
	private JButton createButton;
	private ColorsConfigItem positiveColor, negativeColor;
	
	public CvdIndicatorCreatePanel(CreateListener createListener) {
		// JPanel(LayoutManager, boolean) is called with a null layout and double buffering turned
		// off; the real GridBagLayout is installed on the next line.
		super(null, false);
		setLayout(new GridBagLayout());
		
		JLabel titleLabel = new JLabel("Create new CVD indicator:");
		JLabel nameLabel = new JLabel("Name: ");
		positiveColor = new ColorsConfigItem("Positive values color", Layer1ApiCvdIndicator.positiveColor, null, () -> {});
		negativeColor = new ColorsConfigItem("Negative values color", Layer1ApiCvdIndicator.negativeColor, null, () -> {});
		
		nameField = new JTextField();
		nameField.setPreferredSize(new Dimension(200, nameField.getPreferredSize().height));
		
		errorLabel = new JLabel("<html><b>Indicator name should be unique, not empty and<br>contain only numbers, english letters and spaces</html></b>");
		infoLabel = new JLabel("");
		// infoLabel copies all three sizes of errorLabel, and both sit in one grid cell, so
		// switching between them does not resize the form.
		infoLabel.setMinimumSize(errorLabel.getMinimumSize());
		infoLabel.setPreferredSize(errorLabel.getPreferredSize());
		infoLabel.setMaximumSize(errorLabel.getMaximumSize());
		createButton = new JButton("CREATE");
		createButton.addActionListener((e) -> {
			String name = nameField.getText();
			// The field is cleared before create runs, so create must use its name argument rather
			// than read the field. Once an invalid name shows the error, the error stays until
			// reset is called, even after a later valid create.
			if(createListener.isValidName(name)) {
				nameField.setText(null);
				createListener.create(name, positiveColor.getColor(), negativeColor.getColor());
			} else {
				setErrorVisible(true);
			}
		});
		
		
		JPanel centralPanel = new JPanel(new GridBagLayout());
		centralPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		
		GridBagConstraints titleConstraints = new GridBagConstraints();
		titleConstraints.gridx = 0;
		titleConstraints.gridy = 0;
		titleConstraints.gridwidth = 2;
		titleConstraints.weightx = 1;
		titleConstraints.fill = GridBagConstraints.HORIZONTAL;
		titleConstraints.insets = new Insets(5, 5, 5, 5);
		centralPanel.add(titleLabel, titleConstraints);

		GridBagConstraints nameLabelConstraints = new GridBagConstraints();
		nameLabelConstraints.gridx = 0;
		nameLabelConstraints.gridy = 1;
		nameLabelConstraints.gridwidth = 1;
		// Both cells in row 1 weigh 1000 against 1 elsewhere, so the label and field columns get
		// equal shares of spare width.
		nameLabelConstraints.weightx = 1000;
		nameLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
		nameLabelConstraints.insets = new Insets(5, 5, 5, 5);
		centralPanel.add(nameLabel, nameLabelConstraints);

		GridBagConstraints nameFieldConstraints = new GridBagConstraints();
		nameFieldConstraints.gridx = 1;
		nameFieldConstraints.gridy = 1;
		nameFieldConstraints.gridwidth = 1;
		nameFieldConstraints.weightx = 1000;
		nameFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
		nameFieldConstraints.insets = new Insets(5, 5, 5, 5);
		centralPanel.add(nameField, nameFieldConstraints);
		
		GridBagConstraints positiveColorConstraints = new GridBagConstraints();
		positiveColorConstraints.gridx = 0;
		positiveColorConstraints.gridy = 2;
		positiveColorConstraints.gridwidth = 2;
		positiveColorConstraints.weightx = 1;
		positiveColorConstraints.fill = GridBagConstraints.HORIZONTAL;
		positiveColorConstraints.insets = new Insets(5, 5, 5, 5);
		centralPanel.add(positiveColor, positiveColorConstraints);
		
		GridBagConstraints negativeColorConstraints = new GridBagConstraints();
		negativeColorConstraints.gridx = 0;
		negativeColorConstraints.gridy = 3;
		negativeColorConstraints.gridwidth = 2;
		negativeColorConstraints.weightx = 1;
		negativeColorConstraints.fill = GridBagConstraints.HORIZONTAL;
		negativeColorConstraints.insets = new Insets(5, 5, 5, 5);
		centralPanel.add(negativeColor, negativeColorConstraints);
		
		GridBagConstraints createButtonConstraints = new GridBagConstraints();
		createButtonConstraints.gridx = 1;
		createButtonConstraints.gridy = 4;
		createButtonConstraints.gridwidth = 1;
		createButtonConstraints.weightx = 1;
		createButtonConstraints.fill = GridBagConstraints.HORIZONTAL;
		centralPanel.add(createButton, createButtonConstraints);
		createButtonConstraints.insets = new Insets(5, 5, 5, 5);
		
		GridBagConstraints errorLabelConstraints = new GridBagConstraints();
		errorLabelConstraints.gridx = 0;
		errorLabelConstraints.gridy = 5;
		errorLabelConstraints.gridwidth = 2;
		errorLabelConstraints.weightx = 1;
		errorLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
		errorLabelConstraints.insets = new Insets(5, 5, 5, 5);
		// errorLabel and infoLabel are added with identical constraints, and setErrorVisible keeps
		// exactly one of them visible, so they alternate in place.
		centralPanel.add(errorLabel, errorLabelConstraints);
		centralPanel.add(infoLabel, errorLabelConstraints);
		
		add(centralPanel);
		
		setErrorVisible(false);
	}
	
	private void setErrorVisible(boolean isVisible) {
		errorLabel.setVisible(isVisible);
		infoLabel.setVisible(!isVisible);
	}

	@Override
	public final void reset() {
		// A random int is fed to ColorPalette.colorForHash for the positive color, and the
		// negative color is derived from it through ColorPalette.nextColor.
		Color positive = ColorPalette.colorForHash(new Random().nextInt());
		Color negative = ColorPalette.nextColor(positive);
		negativeColor.setColor(negative, false);
		positiveColor.setColor(positive, false);
		// Hiding the error and requesting focus are queued on the event thread to run after the
		// current event. requestFocusInWindow only succeeds once the field is displayable and
		// focusable.
		SwingUtilities.invokeLater(() -> {
				setErrorVisible(false);
				nameField.requestFocusInWindow();
			});
	}

	@Override
	public final void setEnabled(boolean enabled){
		super.setEnabled(enabled);
		nameField.setEnabled(enabled);
		createButton.setEnabled(enabled);
	}
}

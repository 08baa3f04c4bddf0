/*
 * Builds settings panels in forms chosen by constructor. They are a fixed-height row with a top
 * separator line that addRow fills left to right, a single centered label, a notice that an active
 * connection cannot be edited, a RESTORE ALL button wired to a RestoreAllListener, and a new-tab
 * icon. Only the int constructor installs a BoxLayout, so addRow lays components out as a row only
 * on panels built with it.
 */
package velox.bookmap;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import velox.gui.colors.Colors;

public class SettingsRowPanel extends JPanel {

	public SettingsRowPanel(int height) {
		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
		setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Colors.SEPARATOR_COLOR));
		// Height is pinned to the given value for minimum, preferred and maximum size. A maximum
		// width of Integer.MAX_VALUE lets a BoxLayout parent stretch the row horizontally only.
		setMinimumSize(new Dimension(getMinimumSize().width, height));
		setPreferredSize(new Dimension(getPreferredSize().width, height));
		setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
	}

	/**
	 * Each non-null component is added in order. c1 and c2 are capped at 170 px wide, with c2
	 * preferring 100, and each is followed by a 20 px strut. c3 keeps its own sizes. A null
	 * argument skips both its component and its strut.
	 */
	public final void addRow(Component c1, Component c2, Component c3) {
		if (c1 != null) {
			add(c1);
			c1.setMaximumSize(new Dimension(170, c1.getMaximumSize().height));
			c1.setPreferredSize(new Dimension(170, c1.getPreferredSize().height));
			add(Box.createHorizontalStrut(20));
		}
		if (c2 != null) {
			add(c2);
			c2.setMaximumSize(new Dimension(170, c2.getMaximumSize().height));
			c2.setPreferredSize(new Dimension(100, c2.getPreferredSize().height));
			add(Box.createHorizontalStrut(20));
		}
		if (c3 != null) {
			add(c3);
		}
	}

	/** Just a label. */
	public SettingsRowPanel(String textToRight) {
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 0, 0 };
		gridBagLayout.rowHeights = new int[] { 0, 0 };
		// A weight of 1.0 on the first column and row, with Double.MIN_VALUE on the trailing ones,
		// gives the label's cell all spare space, so the label stays centered.
		gridBagLayout.columnWeights = new double[] { 1.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 1.0, Double.MIN_VALUE };
		setLayout(gridBagLayout);

		JLabel lblDisconnectFirst = new JLabel(textToRight);
		GridBagConstraints gbc_lblDisconnectFirst = new GridBagConstraints();
		gbc_lblDisconnectFirst.insets = new Insets(5, 0, 5, 0);
		gbc_lblDisconnectFirst.gridx = 0;
		gbc_lblDisconnectFirst.gridy = 0;
		add(lblDisconnectFirst, gbc_lblDisconnectFirst);
	}

	/** Default label for active vendor connection cannot be edited. */
	public SettingsRowPanel() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 20, 0, 20, 0 };
		gridBagLayout.rowHeights = new int[] { 30, 0, 0, 0 };
		gridBagLayout.columnWeights = new double[] { 0.0, 1.0, 0.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, Double.MIN_VALUE };
		setLayout(gridBagLayout);

		JLabel lblInfo = new JLabel();
		lblInfo.setText("<html>Active connection can not be edited - please disconnect from it first</html>");
		GridBagConstraints gbc_lblInfo = new GridBagConstraints();
		gbc_lblInfo.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblInfo.insets = new Insets(0, 0, 5, 5);
		gbc_lblInfo.gridx = 1;
		gbc_lblInfo.gridy = 1;
		add(lblInfo, gbc_lblInfo);
	}

	@SuppressWarnings("serial")
	public SettingsRowPanel(RestoreAllListener listener) {
		// The button's action forwards straight to listener.onRestoreAll, passing no argument.
		final JButton restoreButton = new IconButton("RESTORE ALL");
		restoreButton.setPreferredSize(ButtonSizes.DEFAULT_SIZE);

		this.setLayout(new GridBagLayout());
		Insets inset = new Insets(20, 10, 20, 10);
		GridBagConstraints insetConstraints = new GridBagConstraints();
		insetConstraints.gridx = 0;
		insetConstraints.gridy = 0;
		insetConstraints.insets = inset;
		insetConstraints.anchor = GridBagConstraints.WEST;
		add(restoreButton, insetConstraints);
		setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		restoreButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				listener.onRestoreAll();
			}
			
		});
	}
	
	
	public SettingsRowPanel(NewTabHandler newTabHandler) {
		this.setLayout(new GridLayout());
		
		final JLabel addTabButton = new JLabel(
				ImageUtils.loadTintedIcon("resources/icons/buttons/new_tab.png", Colors.TAB_DEFAULT,
						ColorMode.RGB_TINT));
		
		add(addTabButton);
		// Clicks on the icon label go to a NewTabMouseListener, which is given this panel and the
		// handler.
		addTabButton.addMouseListener(new NewTabMouseListener(this, newTabHandler));
		
		// Some additional space next to tab buttons
		this.setPreferredSize(new Dimension(getPreferredSize().width + 30, 40));
		
		this.setBackground(Colors.TRANSPARENT);
	}

}

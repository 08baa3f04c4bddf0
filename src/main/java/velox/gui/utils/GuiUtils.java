/*
 * Builds the Swing controls for a reset-points editor: a vertical panel holding the top and bottom
 * reset-point panels inside a fixed-size scroll pane, and a row of buttons plus a checkbox. Each
 * control's action is forwarded to a caller-supplied ResetCallbacks. Data-changing actions then
 * queue a revalidate and repaint of the given parent panel. getCommonGbc supplies the grid cell
 * for each control, and setPanelEnabled walks nested panels to toggle their components.
 */
package velox.gui.utils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import velox.api.layer1.activation.Layer1ApiPublic;
import velox.bookmap.AddPointDialog;
import velox.bookmap.ThreadUtils;
import velox.bookmap.ReferencePoint;
import velox.bookmap.ResetPointsBottomPanel;
import velox.bookmap.ResetPointsTopPanel;
import velox.bookmap.DurationItem;
import velox.bookmap.TitledBorderStyled;

@Layer1ApiPublic
public class GuiUtils {
	public static ThreadUtils.ResetPointsPanelHolder<JPanel, JScrollPane> getPanelResetPoints() {
		JPanel resetPointsPanel = new JPanel();
		// Y_AXIS stacks children in the order they are added, so the top panel sits above the
		// bottom panel.
		resetPointsPanel.setLayout(new BoxLayout(resetPointsPanel, BoxLayout.Y_AXIS));

		// Scroll pane around the reset points panels
		JScrollPane scrollPaneResetPoints = new JScrollPane(resetPointsPanel);
		// With no horizontal scrollbar, content must fit the 400-pixel width and only vertical
		// scrolling is possible.
		scrollPaneResetPoints.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPaneResetPoints.setMinimumSize(new Dimension(400, 210));
		scrollPaneResetPoints.setPreferredSize(new Dimension(400, 210));
		scrollPaneResetPoints.setBorder(new TitledBorderStyled("", TitledBorderStyled.DEFAULT_STYLE));

		// Add the top and bottom panels inside the scroll pane
		ResetPointsTopPanel topPanel = new ResetPointsTopPanel();
		ResetPointsBottomPanel bottomPanel = new ResetPointsBottomPanel();
		resetPointsPanel.add(topPanel);
		resetPointsPanel.add(bottomPanel);

		// The holder carries both the inner content panel and the scroll pane wrapped around it.
		return new ThreadUtils.ResetPointsPanelHolder<>(resetPointsPanel, scrollPaneResetPoints);
	}

	/**
	 * isSessionStart only sets the checkbox's initial state; later toggles are reported through
	 * setSessionStart rather than kept here.
	 */
	public static JPanel getResetControlPanel(ResetCallbacks callbacks, JPanel parentPanel, boolean isSessionStart) {
		JPanel bottomButtonsControlPanel = new JPanel();
		bottomButtonsControlPanel.setLayout(new GridBagLayout());
		bottomButtonsControlPanel.setBorder(new EmptyBorder(0, 20, 0, 0));

		JButton resetNowButton = new JButton("Reset now");
		JButton addButton = new JButton("Add...");
		JButton clearButton = new JButton("Clear");
		JCheckBox sessionStartCheckBox = new JCheckBox("Session start", isSessionStart); // Initialize with the given state

		// Give the other buttons the size of the reset button
		addButton.setPreferredSize(resetNowButton.getPreferredSize());
		// Both buttons copy the reset button's preferred size as measured at this point, so the
		// three buttons match.
		clearButton.setPreferredSize(resetNowButton.getPreferredSize());

		// Configure button actions
		resetNowButton.addActionListener(e -> {
			ReferencePoint resetPoint = new ReferencePoint();
			resetPoint.setTimeItem(DurationItem.TIMEITEM_NEVER);
			// Dividing by the nanoseconds in one millisecond, 1,000,000, turns the time into
			// milliseconds, truncating; for example 1,500,000,000 becomes 1500.
			resetPoint.setStartTime(callbacks.currentTime() / TimeUnit.MILLISECONDS.toNanos(1));
			callbacks.submitRequest(resetPoint);

			// Queuing the relayout on the event thread lets the parent pick up whatever the
			// callback changed once this listener returns.
			SwingUtilities.invokeLater(() -> {
				parentPanel.revalidate();
				parentPanel.repaint();
			});
		});

		clearButton.addActionListener(e -> {
			callbacks.clearData();
			SwingUtilities.invokeLater(() -> {
				parentPanel.revalidate();
				parentPanel.repaint();
			});
		});

		addButton.addActionListener(e -> {
			// The dialog receives currentTime() as returned, without the millisecond conversion
			// used by the reset button.
			AddPointDialog d = new AddPointDialog(new AddPointDialog.AddPointListener() {
				@Override
				public void onCancel() {
				}

				@Override
				public final void onAdd(ReferencePoint resetPoint) {
					callbacks.submitRequest(resetPoint);

					SwingUtilities.invokeLater(() -> {
						parentPanel.revalidate();
						parentPanel.repaint();
					});
				}
			}, callbacks.currentTime());
			d.setVisible(true);
		});
		sessionStartCheckBox.addActionListener(e -> {
			// Pass the newly selected value to the callbacks
			callbacks.setSessionStart(sessionStartCheckBox.isSelected());
		});

		// Add buttons to the bottom panel using getCommonGbc

		bottomButtonsControlPanel.add(resetNowButton, getCommonGbc(0, 0, 1));
		// Column 1 holds no component, and GridBagLayout gives an empty column no width, so the
		// controls still sit side by side.
		bottomButtonsControlPanel.add(addButton, getCommonGbc(2, 0, 1));
		bottomButtonsControlPanel.add(clearButton, getCommonGbc(3, 0, 1));
		bottomButtonsControlPanel.add(sessionStartCheckBox, getCommonGbc(4, 0, 1));
		return bottomButtonsControlPanel;
	}

	public interface ResetCallbacks {
		void submitRequest(ReferencePoint point);
		void clearData();
		long currentTime();
		void setSessionStart(boolean isSessionStart);
	}

	/**
	 * A weightx of 1.0 shares extra width among cells, and HORIZONTAL fill stretches each control
	 * across its cell, with 5-pixel insets on every side.
	 */
	public static GridBagConstraints getCommonGbc(int gridx, int gridy, int gridwidth) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weightx = 1.0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.fill = GridBagConstraints.HORIZONTAL;

		gbc.gridx = gridx;
		gbc.gridy = gridy;
		gbc.gridwidth = gridwidth;
		return gbc;
	}

	/**
	 * The Boolean is unboxed for setEnabled, so passing null throws a NullPointerException.
	 */
	public static void setPanelEnabled(JPanel panel, Boolean isEnabled) {
		doForEachComponentInPanel(panel, component -> {
			component.setEnabled(isEnabled);
		});
	}

	/**
	 * Visits the panel first, then its children in order, recursing into nested JPanels. Other
	 * containers, such as a JScrollPane, are passed to the consumer, but their contents are not
	 * visited.
	 */
	public static void doForEachComponentInPanel(JPanel panel, Consumer<Component> consumer) {
		consumer.accept(panel);
		Component[] components = panel.getComponents();
		for (int i = 0; i < components.length; i++) {
			Component component = components[i];
			if (component instanceof JPanel) {
				doForEachComponentInPanel((JPanel) component, consumer);
			} else {
				consumer.accept(component);
			}
		}
	}
}

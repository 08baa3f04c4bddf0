/*
 * Shows a modal window with one row per input file, each holding a path label and a browse button,
 * plus Load and Cancel buttons. The labels are the only store of the chosen paths: the
 * constructor, updateFiles and browsing write them, and Load reads them back into File objects for
 * the listener. Cancel, closing and disposal all end in the listener's onCancel, and the cancelled
 * flag keeps the Cancel path from reporting it twice.
 */
package velox.bookmap;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import velox.bookmap.NanobarsDataProvider.ValidationResults;

/**
 * Modal dialog to choose the Nanobars data files
 */
public class LoadFilesDialog extends EscapableDialog {

	private JLabel bboLabel;
	private JLabel tradesLabel;
	private JLabel licenseLabel;
	private JLabel nbarLabel;
	private final LoadFilesListener listener;
	private JLabel depthLabel;
	/**
	 * Set only by hideDialog(true); while it is false, dispose reports onCancel.
	 */
	private boolean cancelled = false;
	/**
	 * Fixed at construction. When false, licenseLabel stays null and every use of it is guarded by
	 * this flag.
	 */
	private final boolean licenseRequired;

	public interface LoadFilesListener {
		void onFilesChosen(File depthFile, File nbarFile, File bboFile, File tradesFile, File licenseFile);

		void onCancel();
	}

	public LoadFilesDialog(File depthFile, File nbarFile, File bboFile, File tradesFile, File licenseFile,
			LoadFilesListener listener, ValidationResults validationResults, boolean licenseRequired) {
		// No owner frame; true makes the dialog modal.
		super((Frame) null, true);
		this.licenseRequired = licenseRequired;
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.listener = listener;
		setTitle("Choose Nanobars files...");
		buildLayout(depthFile, nbarFile, bboFile, tradesFile, licenseFile, validationResults);
		setSize(1000, getPreferredHeight());
		setMinimumSize(new Dimension(1000, getPreferredHeight()));
	}

	private int getPreferredHeight() {
		// The license row adds 60 pixels.
		return licenseRequired ? 475 : 415;
	}

	public void updateFiles(File depthFile, File nbarFile, File bboFile, File tradesFile, File licenseFile,
			ValidationResults validationResults) {
		// Swing components must be changed on the event thread, so calls from other threads are
		// queued there.
		if (SwingUtilities.isEventDispatchThread()) {
			showPaths(depthFile, nbarFile, bboFile, tradesFile, licenseFile, validationResults);
		} else {
			SwingUtilities.invokeLater(() -> showPaths(depthFile, nbarFile, bboFile, tradesFile, licenseFile, validationResults));
		}
	}

	private void showPaths(File depthFile, File nbarFile, File bboFile, File tradesFile, File licenseFile,
			ValidationResults validationResults) {
		// A null file shows the matching validation message instead of a path. Load later turns
		// whatever text the label holds into a File.
		depthLabel.setText(pathOrDefault(depthFile, validationResults.fullbookMessage));
		nbarLabel.setText(pathOrDefault(nbarFile, validationResults.nbarMessage));
		bboLabel.setText(pathOrDefault(bboFile, validationResults.bboMessage));
		tradesLabel.setText(pathOrDefault(tradesFile, validationResults.tradesMessage));
		if (licenseRequired) {
			licenseLabel.setText(pathOrDefault(licenseFile, validationResults.licenseMessage));
		}
	}

	private String pathOrDefault(File file, String defaultPath) {
		return file == null ? defaultPath : file.getAbsolutePath();
	}

	public void hideDialog(boolean cancel) {
		if (cancel) {
			cancelled = true;
		}
		// Hiding may be deferred to the event thread, but dispose runs at once on the calling
		// thread.
		if (SwingUtilities.isEventDispatchThread()) {
			setVisible(false);
		} else {
			SwingUtilities.invokeLater(() -> setVisible(false));
		}
		dispose();
	}

	private void buildLayout(File depthFile, File nbarFile, File bboFile, File tradesFile, File licenseFile,
			ValidationResults validationResults) {
		setLayout(new GridBagLayout());
		int row = 0;
		depthLabel = createFileRow(depthFile, row, "Depth file:");
		row++;
		nbarLabel = createFileRow(nbarFile, row, "NBAR file:");
		row++;
		bboLabel = createFileRow(bboFile, row, "BBO file:");
		row++;
		tradesLabel = createFileRow(tradesFile, row, "Trades file:");
		row++;
		if (licenseRequired) {
			licenseLabel = createFileRow(licenseFile, row, "Bookmap-Nanotick license file:");
			row++;
		}

		/*
		 * Load and cancel buttons
		 */
		GridBagConstraints gbc = new GridBagConstraints();

		JButton loadButton = new JButton("Load");
		// Load leaves the dialog open; the listener decides what follows. The license File is null
		// when no license row exists.
		loadButton.addActionListener(evt -> {
			listener.onFilesChosen(new File(depthLabel.getText()), new File(nbarLabel.getText()),
					new File(bboLabel.getText()), new File(tradesLabel.getText()),
					licenseRequired ? new File(licenseLabel.getText()) : null);
		});
		JButton cancelButton = new JButton("Cancel");
		// onCancel is reported here, then hideDialog(true) sets cancelled so dispose does not
		// report it again.
		cancelButton.addActionListener(evt -> {
			listener.onCancel();
			hideDialog(true);
		});

		/*
		 * Layout load button
		 */
		gbc.gridx = 0;
		// The buttons share the row after the last file row. Each is one column with equal weight,
		// so they split the width evenly.
		gbc.gridy = row;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.insets = new Insets(5, 5, 5, 5);
		add(loadButton, gbc);

		/*
		 * Layout cancel button
		 */
		gbc.gridx = 1;
		gbc.gridy = row;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.insets = new Insets(5, 5, 5, 5);
		add(cancelButton, gbc);

		updateFiles(depthFile, nbarFile, bboFile, tradesFile, licenseFile, validationResults);
	}

	private String getFileFilter(String title) {
		// Matched against the exact row titles given to createFileRow; a renamed title falls
		// through to the csv pattern.
		switch (title) {
		case "Depth file:":
			return "*.slice;*.slice.gz";
		case "Bookmap-Nanotick license file:":
			return "*.csv";
		default:
			return "*.csv;*.csv.gz";
		}
	}

	private JLabel createFileRow(File file, int gridy, String title) {
		JPanel filePanel = new JPanel(new GridBagLayout());
		filePanel.setBorder(new TitledBorderStyled(title, TitledBorderStyled.DEFAULT_STYLE));

		JLabel pathField = new JLabel("");

		JButton browseButton = new JButton("BROWSE...");
		browseButton.addActionListener((event) -> {
			FileDialog d = new FileDialog(this, title, FileDialog.LOAD);
			// The pattern is set as the chooser's initial file name.
			d.setFile(getFileFilter(title));
			d.setVisible(true);

			String ch = d.getFile();
			// getFile returns null when the chooser is closed without a pick, which leaves the old
			// path shown.
			if (ch != null) {
				pathField.setText(d.getDirectory() + ch);
			}
		});
		setFixedWidth(browseButton, 150);

		/*
		 * Layout within file panel
		 */
		GridBagConstraints gbc = new GridBagConstraints();

		GridBagConstraints gbc1 = new GridBagConstraints();
		gbc1.gridx = 0;
		gbc1.gridy = 0;
		// The path spans two columns and takes all the horizontal weight, so it grows while the
		// button keeps its width.
		gbc1.gridwidth = 2;
		gbc1.weightx = 1.0;
		gbc1.fill = GridBagConstraints.HORIZONTAL;
		gbc1.insets = new Insets(5, 5, 5, 5);
		gbc1.anchor = GridBagConstraints.WEST;
		filePanel.add(pathField, gbc1);

		gbc1 = new GridBagConstraints();
		gbc1.gridx = 2;
		gbc1.gridy = 0;
		gbc1.gridwidth = 1;
		gbc1.weightx = 0.0;
		gbc1.fill = GridBagConstraints.HORIZONTAL;
		gbc1.insets = new Insets(5, 5, 5, 5);
		gbc1.anchor = GridBagConstraints.EAST;
		filePanel.add(browseButton, gbc1);

		/*
		 * Layout within this dialog
		 */
		gbc.gridx = 0;
		gbc.gridy = gridy;
		// Spans both button columns of the dialog grid.
		gbc.gridwidth = 2;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(5, 5, 5, 5);
		add(filePanel, gbc);

		return pathField;
	}

	/**
	 * Pins preferred, minimum and maximum width while keeping each default height.
	 */
	private void setFixedWidth(Component c, int width) {
		c.setPreferredSize(new Dimension(width, c.getPreferredSize().height));
		c.setMaximumSize(new Dimension(width, c.getMaximumSize().height));
		c.setMinimumSize(new Dimension(width, c.getMinimumSize().height));
	}

	@Override
	public void dispose() {
		// Escape, the window's close button and hideDialog(false) all reach here without the flag,
		// so each counts as a cancel.
		if (!cancelled) {
			/*
			 * It is modal dialog now, so it can only be escaped or cancelled
			 */
			listener.onCancel();
		}
		super.dispose();
	}
}

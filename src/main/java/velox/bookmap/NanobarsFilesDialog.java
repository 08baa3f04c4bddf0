/*
 * Dialog for picking the depth, NBAR, BBO and trades files, plus a license file when
 * licenseRequired is set. Each file row is a titled panel with a label showing a path or a
 * validation message, and a browse button that opens a native file dialog to fill that label. Load
 * hands File objects built from the label texts to the listener, and Cancel reports onCancel and
 * closes the dialog. dispose reports onCancel too, unless dismiss(true) ran first, so closing the
 * window any other way also counts as a cancel.
 */
package velox.bookmap;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public final class NanobarsFilesDialog extends EscapeKeyDialog {
    private final FilesChooserListener listener;

    private JLabel depthLabel;
    private JLabel nbarLabel;
    private JLabel bboLabel;
    private JLabel tradesLabel;
    private JLabel licenseLabel;
    /**
     * Set by dismiss(true), so dispose does not call onCancel again after the Cancel button has
     * already done so.
     */
    private boolean cancelled = false;
    /**
     * Without a license row, licenseLabel stays null, so every use of it checks this flag first.
     */
    private final boolean licenseRequired;

    public interface FilesChooserListener {
	void onLoad(File depth, File nbar, File bbo, File trades, File license);

	void onCancel();
    }

    public NanobarsFilesDialog(File depthFile, File nbarFile, File bboFile, File tradesFile, File licenseFile,
	    FilesChooserListener listener, ValidationResults validationResults, boolean licenseRequired) {

	super(null, true);
	this.licenseRequired = licenseRequired;

	setDefaultCloseOperation(DISPOSE_ON_CLOSE);

	this.listener = listener;

	setTitle("Choose Nanobars files...");

	setLayout(new GridBagLayout());
	// Counts grid rows; after 4 or 5 file rows, y points to the row where the buttons go.
	int y = 0;
	depthLabel = createFileRow(y++, "Depth file:");
	nbarLabel = createFileRow(y++, "NBAR file:");
	bboLabel = createFileRow(y++, "BBO file:");
	tradesLabel = createFileRow(y++, "Trades file:");
        if (licenseRequired) {
            licenseLabel = createFileRow(y++, "Bookmap-Nanotick license file:");
        }

	GridBagConstraints c = new GridBagConstraints();

	JButton loadButton = new JButton("Load");
	loadButton.addActionListener(a -> {
	    // Files are built from whatever text the labels hold, which can be a validation message
	    // rather than a path when no file was supplied.
	    listener.onLoad(new File(depthLabel.getText()), new File(nbarLabel.getText()), new File(bboLabel.getText()),
		    new File(tradesLabel.getText()), this.licenseRequired ? new File(licenseLabel.getText()) : null);
	});

	JButton cancelButton = new JButton("Cancel");
	cancelButton.addActionListener(a -> {
	    listener.onCancel();
	    // onCancel runs before dismiss(true) marks the dialog cancelled, so the dispose that
	    // follows does not report it a second time.
	    dismiss(true);
	});

	c.gridx = 0;
	c.gridy = y;
	c.gridwidth = 1;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.weightx = 1;
	c.insets = new Insets(5, 5, 5, 5);
	add(loadButton, c);

	c.gridx = 1;
	c.gridy = y;
	c.gridwidth = 1;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.weightx = 1;
	c.insets = new Insets(5, 5, 5, 5);
	add(cancelButton, c);

	// Fills the labels with the initial paths, or with validation messages for files that are
	// null.
	showFiles(depthFile, nbarFile, bboFile, tradesFile, licenseFile, validationResults);

        int windowHeight = getWindowHeight();
	setSize(1000, windowHeight);
        setMinimumSize(new Dimension(1000, windowHeight));
    }

    private int getWindowHeight() {
        // The license row adds 60 pixels of height.
        return licenseRequired ? 475 : 415;
    }

    public void showFiles(File depthFile, File nbarFile, File bboFile, File tradesFile, File licenseFile,
	    ValidationResults validationResults) {
	// Swing components must be changed on the event dispatch thread, so calls from other threads
	// are queued there.
	if (SwingUtilities.isEventDispatchThread()) {
	    updateLabels(depthFile, nbarFile, bboFile, tradesFile, licenseFile, validationResults);
	} else {
	    SwingUtilities.invokeLater(() -> {
		updateLabels(depthFile, nbarFile, bboFile, tradesFile, licenseFile, validationResults);
	    });
	}
    }

    private void updateLabels(File depthFile, File nbarFile, File bboFile, File tradesFile, File licenseFile,
	    ValidationResults validationResults) {
	depthLabel.setText(labelFor(depthFile, validationResults.fullbookError));
	nbarLabel.setText(labelFor(nbarFile, validationResults.nbarError));
	bboLabel.setText(labelFor(bboFile, validationResults.bboError));
	tradesLabel.setText(labelFor(tradesFile, validationResults.tradesError));
        if (licenseRequired) {
            licenseLabel.setText(labelFor(licenseFile, validationResults.licenseError));
        }
    }

    /**
     * A null file shows the validation message for that slot instead of a path.
     */
    private static String labelFor(File file, String nullMessage) {
	if (file == null) {
	    return nullMessage;
	} else {
	    return file.getAbsolutePath();
	}
    }

    public void dismiss(boolean isCancel) {
	if (isCancel) {
	    cancelled = true;
	}

	if (SwingUtilities.isEventDispatchThread()) {
	    this.setVisible(false);
	} else {
	    SwingUtilities.invokeLater(() -> {
		this.setVisible(false);
	    });
	}
	// dispose runs on the calling thread right away, even when the setVisible call above was only
	// queued.
	dispose();
    }

    private JLabel createFileRow(int y, String fileType) {
	JPanel panel = new JPanel(new GridBagLayout());
	panel.setBorder(new TitledBorderFactory(fileType, TitledBorderFactory.DEFAULT_STYLE));

	JLabel fileLabel = new JLabel("");
	JButton browseButton = new JButton("BROWSE...");
	browseButton.addActionListener(a -> {
	    FileDialog dialog = new FileDialog(NanobarsFilesDialog.this, fileType, FileDialog.LOAD);

            String extension;
	    // The row title picks the file-name filter: .slice files for depth, plain .csv for the
	    // license, and .csv or .csv.gz for the others.
	    switch (fileType) {
		case "Depth file:":
		    extension = "*.slice;*.slice.gz";
		    break;
                case "Bookmap-Nanotick license file:":
                    extension = "*.csv";
                    break;
		default:
		    extension = "*.csv;*.csv.gz";
		    break;
	    }

	    dialog.setFile(extension);
	    dialog.setVisible(true);

	    String fileName = dialog.getFile();
	    // getFile returns null when the user closes the native dialog without choosing, so the
	    // label keeps its text.
	    if (fileName != null) {
		fileLabel.setText(dialog.getDirectory() + fileName);
	    }
	});

	// Fixing the preferred, maximum and minimum width gives every browse button the same 150-pixel
	// width.
	final int BUTTON_WIDTH = 150;

	browseButton.setPreferredSize(new Dimension(BUTTON_WIDTH, browseButton.getPreferredSize().height));
	browseButton.setMaximumSize(new Dimension(BUTTON_WIDTH, browseButton.getMaximumSize().height));
	browseButton.setMinimumSize(new Dimension(BUTTON_WIDTH, browseButton.getMinimumSize().height));

	GridBagConstraints c = new GridBagConstraints();

	c = new GridBagConstraints();
	c.gridx = 0;
	c.gridy = 0;
	c.gridwidth = 2;
	c.weightx = 1;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.insets = new Insets(5, 5, 5, 5);
	c.anchor = GridBagConstraints.WEST;
	// The label spans two columns with weight 1 so it takes the spare width, while the button gets
	// weight 0.
	panel.add(fileLabel, c);

	c = new GridBagConstraints();
	c.gridx = 2;
	c.gridy = 0;
	c.gridwidth = 1;
	c.weightx = 0;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.insets = new Insets(5, 5, 5, 5);
	c.anchor = GridBagConstraints.EAST;
	panel.add(browseButton, c);

	c = new GridBagConstraints();
	c.gridx = 0;
	c.gridy = y;
	c.gridwidth = 2;
	c.weightx = 1;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.insets = new Insets(5, 5, 5, 5);
	// The panel sits in grid row y of the dialog, spanning both button columns.
	add(panel, c);

	return fileLabel;
    }

    @Override
    public void dispose() {
	// Any dispose not preceded by dismiss(true) reports a cancel.
	if (!cancelled) {
	    listener.onCancel();
	}

	super.dispose();
    }
}

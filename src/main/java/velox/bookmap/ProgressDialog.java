/*
 * A small non-modal window with a title label above a 0 to 100 progress bar. When cancellable,
 * Escape and the close button both dispose it. When not, Escape is ignored and the close button
 * leaves the window open. Either way, a window-closing event runs the optional close callback.
 * setProgress may be called from any thread.
 */
package velox.bookmap;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class ProgressDialog extends EscapableDialog {

    public interface CloseCallback {
        void onClose();
    }

    private JProgressBar progressBar;

    public ProgressDialog(CloseCallback closeCallback, String frameTitle, String title, boolean cancellable) {
        // The SpecialFlag argument selects the Frame, modal, flag constructor; with a null owner,
        // the dialog centers on the screen when shown.
        super(null, false, cancellable ? null : SpecialFlag.DONT_CLOSE_ON_ESC);

        // Matches the Escape setting: a dialog that is not cancellable stays open on close
        // requests.
        setDefaultCloseOperation(cancellable ? WindowConstants.DISPOSE_ON_CLOSE : WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle(frameTitle);

        // Title label
        JLabel titleLabel = new JLabel(title);

        // Progress bar
        progressBar = new JProgressBar(0, 100);

        setLayout(new GridBagLayout());

        // Title label constraints
        GridBagConstraints titleConstraints = new GridBagConstraints();
        titleConstraints.gridx = 0;
        titleConstraints.gridy = 0;
        titleConstraints.weightx = 1.0;
        titleConstraints.gridwidth = 1;
        titleConstraints.fill = GridBagConstraints.HORIZONTAL;
        titleConstraints.insets = new Insets(5, 5, 5, 5);
        add(titleLabel, titleConstraints);

        // Progress bar constraints
        GridBagConstraints progressBarConstraints = new GridBagConstraints();
        progressBarConstraints.gridx = 0;
        progressBarConstraints.gridy = 1;
        progressBarConstraints.weightx = 1.0;
        progressBarConstraints.gridwidth = 1;
        progressBarConstraints.fill = GridBagConstraints.HORIZONTAL;
        progressBarConstraints.insets = new Insets(5, 5, 5, 5);
        add(progressBar, progressBarConstraints);

        // pack sizes the window to the label and the bar, and it is then locked at that size.
        pack();
        setResizable(false);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Runs even when the dialog is not cancellable, because windowClosing fires on the
                // close button regardless of the close operation.
                if (closeCallback != null) {
                    closeCallback.onClose();
                }
            }
        });
    }

    public void setProgress(int progress) {
        // Unchanged values are skipped; the change runs on the event thread, where Swing
        // components must be updated.
        if (progress != progressBar.getValue()) {
            SwingUtilities.invokeLater(() -> progressBar.setValue(progress));
        }
    }

}

/*
 * A dialog that, while visible, brings itself to the front every periodMillis milliseconds. Each
 * setVisible call cancels the current timer and creates a new one, scheduling the repeating task
 * only when showing. The task calls toFront on the Swing event thread. The close button does
 * nothing, and the dialog centers on its owner each time it is shown.
 */
package velox.bookmap;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class FrontingDialog extends JDialog {

    private final int periodMillis;
    /**
     * Replaced on every setVisible, because a cancelled java.util.Timer cannot schedule again.
     */
    private Timer timer = ThreadUtils.createTimer(true);

    public FrontingDialog(int periodMillis) {
        this.periodMillis = periodMillis;
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                setLocationRelativeTo(getOwner());
            }
        });
    }

    @Override
    public void setVisible(boolean b) {
        timer.cancel();
        timer = ThreadUtils.createTimer(true);
        if (b) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // toFront is a Swing call, so it runs on the event thread rather than the
                    // timer thread.
                    SwingUtilities.invokeLater(() -> toFront());
                }
            }, periodMillis, periodMillis);
        }
        super.setVisible(b);
    }

    @Override
    public void dispose() {
        super.dispose();
        // Stops the repeating task along with the window.
        timer.cancel();
    }
}

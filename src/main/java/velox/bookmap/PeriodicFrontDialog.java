/*
 * Dialog that repeatedly brings itself to the front every intervalMillis while visible. The
 * title-bar close button does nothing. The dialog centers on its owner each time it is shown. The
 * timer is replaced on each setVisible call and cancelled on dispose.
 */
package velox.bookmap;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class PeriodicFrontDialog extends JDialog {

    private final int intervalMillis;
    
    public PeriodicFrontDialog(int intervalMillis) {
        super();
        this.intervalMillis = intervalMillis;
        // Closing from the title bar is ignored, so the dialog must be hidden or disposed in code.
        this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addComponentListener(new ComponentAdapter() {
            @Override
            public final void componentShown(ComponentEvent e) {
                setLocationRelativeTo(getOwner());
            }
        });
    }

    /**
     * This field initializer runs before the constructor body.
     */
    private Timer refreshTimer = ThreadUtils.createTimer(true);

    @Override
    public void setVisible(boolean visible) {
        // A cancelled java.util.Timer cannot schedule new tasks, so a fresh one is created. This
        // also stops any repeat left from an earlier show.
        refreshTimer.cancel();
        refreshTimer = ThreadUtils.createTimer(true);

        if (visible) {
            refreshTimer.schedule(new TimerTask() {
                @Override
                public final void run() {
                    // The timer runs on its own thread, so toFront is passed to the Swing event
                    // thread.
                    SwingUtilities.invokeLater(() -> toFront());
                }
            }, intervalMillis, intervalMillis);
        }

        super.setVisible(visible);
    }

    @Override
    public void dispose() {
        super.dispose();
        refreshTimer.cancel();
    }
}

package velox.bookmap;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import velox.gui.StrategyPanel;

/** The HFT calculator's settings: how long after an update the changed volume is counted (milliseconds). */
public class Ap extends StrategyPanel {

    public Ap(Ar listener) {
        super("HFT calculation", new FlowLayout(FlowLayout.LEFT));
        JSpinner timeToObserve = new JSpinner(new SpinnerNumberModel(listener.getTimeToObserve(), 1, 10000, 1));
        timeToObserve.addChangeListener(e -> listener.onTimeToObserveChanged((Integer) timeToObserve.getValue()));
        add(new JLabel("Time to observe after update (ms):"));
        add(timeToObserve);
    }
}

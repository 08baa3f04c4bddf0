package velox.bookmap;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/** Column captions of the reset point rows. */
@SuppressWarnings("serial")
public class ResetPointsBottomPanel extends JPanel {
    public ResetPointsBottomPanel() {
        super(new FlowLayout(FlowLayout.LEFT));
        add(new JLabel("First reset time / Reset interval"));
    }
}

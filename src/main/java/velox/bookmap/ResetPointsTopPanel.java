package velox.bookmap;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/** Heading above the reset point rows. */
@SuppressWarnings("serial")
public class ResetPointsTopPanel extends JPanel {
    public ResetPointsTopPanel() {
        super(new FlowLayout(FlowLayout.LEFT));
        add(new JLabel("Reset points"));
    }
}

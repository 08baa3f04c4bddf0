package velox.bookmap;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** The content of a button's pop-up: the given text (HTML allowed) with a margin. */
public class PopupMenuPanel extends JPanel {

    public PopupMenuPanel(String text) {
        super(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        add(new JLabel(text), BorderLayout.CENTER);
    }
}

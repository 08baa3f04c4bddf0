package velox.bookmap;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPopupMenu;

import velox.gui.colors.Colors;

/**
 * Button that builds a new popup menu on each click, holding a PopupMenuPanel for itemName.
 */
public final class PopupButton extends JButton {

    private final String itemName;

    public PopupButton(String text, String itemName) {
        super(text);
        this.itemName = itemName;
        this.addActionListener(this::showPopupMenu);
    }

    private void showPopupMenu(ActionEvent event) {
        JPopupMenu popupMenu = new JPopupMenu();
        // A transparent menu background, with the panel inserted at index 0.
        popupMenu.setBackground(Colors.TRANSPARENT);

        popupMenu.add(new PopupMenuPanel(itemName), 0);

        // A y offset equal to the button height opens the menu just below the button's left edge.
        popupMenu.show(this, 0, this.getHeight());
    }
}

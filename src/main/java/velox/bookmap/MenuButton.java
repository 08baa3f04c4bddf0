/*
 * A button that, on each action, shows a new popup directly below itself. The popup holds a
 * PopupMenuPanel built from the menu title and has a transparent background.
 */
package velox.bookmap;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPopupMenu;

import velox.gui.colors.Colors;

public class MenuButton extends JButton {

    private final String menuTitle;

    public MenuButton(String text, String menuTitle) {
        super(text);
        this.menuTitle = menuTitle;
        addActionListener(this::showMenu);
    }

    private void showMenu(ActionEvent actionEvent) {
        JPopupMenu popup = new JPopupMenu();
        popup.setBackground(Colors.TRANSPARENT);
        PopupMenuPanel menu = new PopupMenuPanel(menuTitle);
        popup.add(menu, 0);
        popup.show(this, 0, getHeight());
    }

}

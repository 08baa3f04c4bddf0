/*
 * A JDialog that closes on Escape and can center itself on its owner each time it is shown. While
 * open, it is a key event dispatcher of the current KeyboardFocusManager: added on windowOpened,
 * removed on windowClosed. This lets it see key presses before components do. Escape in the
 * focused dialog becomes an ordinary window-closing event, so the default close operation and
 * window listeners decide the outcome. The DONT_CLOSE_ON_ESC flag turns this off.
 */
package velox.bookmap;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

public class EscapableDialog extends JDialog implements KeyEventDispatcher {

    private static final long serialVersionUID = -1058929402459870298L;

    public static enum SpecialFlag {
        DONT_CLOSE_ON_ESC;
    }

    /**
     * Defaults to true for constructors that do not take it.
     */
    boolean autoCenterByOwner = true;
    /**
     * Null lets Escape close the dialog; only the Frame and SpecialFlag constructor sets this.
     */
    private SpecialFlag specialFlag = null;

    public EscapableDialog(Frame owner, boolean modal) {
        super(owner, modal);
        addListeners();
    }

    public EscapableDialog(Frame owner, boolean modal, SpecialFlag specialFlag) {
        super(owner, modal);
        this.specialFlag = specialFlag;
        addListeners();
    }

    public EscapableDialog(Frame owner, boolean modal, boolean autoCenterByOwner) {
        super(owner, modal);
        this.autoCenterByOwner = autoCenterByOwner;
        addListeners();
    }

    public EscapableDialog(Dialog owner, boolean modal, boolean autoCenterByOwner) {
        super(owner, modal);
        this.autoCenterByOwner = autoCenterByOwner;
        addListeners();
    }

    @Override
    public void setVisible(boolean b) {
        // Centers only when showing; with a null owner, setLocationRelativeTo centers on the
        // screen.
        if (b && autoCenterByOwner) {
            setLocationRelativeTo(getOwner());
        }
        super.setVisible(b);
    }

    private void addListeners() {
        final KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();

        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                manager.addKeyEventDispatcher(EscapableDialog.this);
            }

            // windowClosed fires on dispose, not on a plain hide, so a dialog that is only hidden
            // stays registered.
            public void windowClosed(WindowEvent e) {
                manager.removeKeyEventDispatcher(EscapableDialog.this);
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent ke) {

        // Returning true consumes the Escape press; every other event returns false and dispatch
        // continues normally.
        if (ke.getID() == KeyEvent.KEY_PRESSED) {
            if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
                // The dispatcher sees keys for every window, so isFocused limits the close to this
                // dialog.
                if (specialFlag != SpecialFlag.DONT_CLOSE_ON_ESC && isFocused()) {
                    dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * For subclasses: true only for an Enter press while this dialog is focused.
     */
    protected boolean isEnterKeyPressed(final KeyEvent ke) {
        if (ke.getID() == KeyEvent.KEY_PRESSED) {
            if (ke.getKeyCode() == KeyEvent.VK_ENTER && isFocused()) {
                return true;
            }
        }
        return false;
    }

}

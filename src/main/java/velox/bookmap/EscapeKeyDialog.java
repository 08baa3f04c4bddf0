/*
 * Modal-capable dialog that closes when Esc is pressed while it has focus. It registers itself as
 * a global key event dispatcher once opened and removes itself once closed. On Esc it posts
 * WINDOW_CLOSING, so the dialog's usual close handling runs. It can also re-center on its owner
 * each time it is shown.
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

/**
 * JDialog that closes on Esc
 */
public class EscapeKeyDialog extends JDialog implements KeyEventDispatcher {
    private static final long serialVersionUID = -1058929402459870298L;

    /**
     * The only value stops Esc from closing the dialog; a null flag leaves Esc closing enabled.
     */
    public enum EscapeBehavior {
        DONT_CLOSE_ON_ESC,
    }

    /**
     * Defaults to true; the constructors that take no autoCenterByOwner argument keep that
     * default.
     */
    boolean autoCenterByOwner = true;
    private EscapeBehavior specialFlag = null;

    public EscapeKeyDialog(Frame owner, boolean modal) {
        super(owner, modal);
        addListeners();
    }

    public EscapeKeyDialog(Frame owner, boolean modal, EscapeBehavior specialFlag) {
        super(owner, modal);
        this.specialFlag = specialFlag;
        addListeners();
    }

    public EscapeKeyDialog(Frame owner, boolean modal, boolean autoCenterByOwner) {
        super(owner, modal);
        this.autoCenterByOwner = autoCenterByOwner;
        addListeners();
    }

    public EscapeKeyDialog(Dialog owner, boolean modal, boolean autoCenterByOwner) {
        super(owner, modal);
        this.autoCenterByOwner = autoCenterByOwner;
        addListeners();
    }

    @Override
    public void setVisible(boolean visible) {
        // Centering happens before the dialog is shown, so it appears at its final position. It
        // repeats on every show.
        if (visible && this.autoCenterByOwner) {
            setLocationRelativeTo(getOwner());
        }
        super.setVisible(visible);
    }

    /**
     * The focus manager is looked up once here and captured by both listener methods.
     */
    private void addListeners() {
        KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        addWindowListener(new WindowAdapter() {
            @Override
            public final void windowOpened(WindowEvent e) {
                // While registered, the dispatcher sees key events from every window of the
                // application, not only this dialog.
                manager.addKeyEventDispatcher(EscapeKeyDialog.this);
            }

            @Override
            public final void windowClosed(WindowEvent e) {
                manager.removeKeyEventDispatcher(EscapeKeyDialog.this);
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Because events from every window arrive here, the isFocused check limits the reaction to
        // this dialog. Returning true consumes Esc; returning false lets normal dispatch continue.
        if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_ESCAPE
                && specialFlag != EscapeBehavior.DONT_CLOSE_ON_ESC && isFocused()) {
            dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
            return true;
        }
        return false;
    }

    /**
     * For subclasses that react to Enter. This method only tests the key and does not consume the
     * event.
     */
    protected boolean isEnterKeyPressed(KeyEvent e) {
        return e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_ENTER && isFocused();
    }
}

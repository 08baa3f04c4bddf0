/*
 * On a left-button release while the button is enabled, covers the combined area of all screens
 * with a borderless, modal, always-on-top white dialog at 20% opacity. Esc is handled by
 * DimmerEscapeAction. Mouse input goes to DimmerClickListener, which receives this listener, the
 * dialog and the covered rectangle. If setting the opacity throws, no dimmer is shown.
 */
package velox.bookmap;

import com.sun.awt.AWTUtilities;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public final class ScreenDimmerListener extends MouseAdapter {
    private JButton button;
    /**
     * Package-visible and not read inside this class.
     */
    final ColorConsumer owner;
    
    public ScreenDimmerListener(JButton button, ColorConsumer owner) {
        this.button = button;
        this.owner = owner;
    }
    
    @Override
    public final void mouseReleased(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e) && button.isEnabled()) {
            e.getPoint();
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice[] gs = ge.getScreenDevices();
            Rectangle virtualBounds = new Rectangle();
   
            // The union of the bounds of every configuration of every screen device spans a
            // multi-monitor layout. For example, two 1920x1080 screens side by side starting at
            // 0,0 give a 3840x1080 rectangle.
            for (GraphicsDevice gd : gs) {
                GraphicsConfiguration[] gc = gd.getConfigurations();
                for (GraphicsConfiguration element : gc) {
                    virtualBounds = virtualBounds.union(element.getBounds());
                }
            }
   
            if (virtualBounds == null){
                virtualBounds = ge.getDefaultScreenDevice().getDefaultConfiguration().getBounds();
            }
   
            Rectangle srcRect = virtualBounds;
   
            JDialog dimmer = new JDialog();
            dimmer.setModal(true);
            dimmer.setUndecorated(true);
            dimmer.setAlwaysOnTop(true);
   
            dimmer.getRootPane().setWindowDecorationStyle(JRootPane.NONE);
   
            dimmer.getContentPane().setBackground(new Color(255, 255, 255));
            dimmer.setLocation(srcRect.x, srcRect.y);
            dimmer.setSize(srcRect.width, srcRect.height);
            // Opacity is set through AWTUtilities. Any exception ends the handler silently, before
            // the dimmer is made visible.
            try {
                AWTUtilities.setWindowOpacity(dimmer, 0.20f);
            } catch (Exception e1) {
                return;
            }
   
            KeyStroke ESCAPE_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
            // Binding Esc with WHEN_IN_FOCUSED_WINDOW triggers the action wherever focus sits
            // inside the dimmer.
            dimmer.getRootPane().registerKeyboardAction(new DimmerEscapeAction(dimmer), ESCAPE_KEY, JComponent.WHEN_IN_FOCUSED_WINDOW);
            dimmer.addMouseListener(new DimmerClickListener(this, dimmer, srcRect));
   
            dimmer.setVisible(true);
            dimmer.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            dimmer.requestFocus();
      }
    }
}

/*
 * Provides a button that lets the user sample a color from anywhere on screen. A left-button
 * release on the enabled button opens a modal, undecorated, faint white dialog stretched over the
 * combined bounds of every screen. A PickReleaseListener on that dialog captures the screen and
 * hands the pixel under the next release to the callback. Escape hides the dialog without picking.
 * The icon comes through ImageUtils and is inverted when AppConfig.invertIcons is set.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import velox.api.layer1.common.Log;

public class ColorPicker {

    /**
     * If reading the image throws IOException, the error is logged and null is returned.
     */
    public static ImageIcon loadPickerIcon() {
        ImageIcon icon = null;
        try {
            icon = new ImageIcon(ImageUtils.loadImage("resources/icons/newBookmapLAF/pick.png", AppConfig.invertIcons));
        } catch (IOException e) {
            Log.error("Fail to load icon", e);
        }
        return icon;
    }

    public interface ColorCallback {
        void onColorPicked(Color color);
    }

    public static JButton createPickerButton(ColorCallback callback) {
        JButton button = new JButton(loadPickerIcon());
        button.setToolTipText("Pick a color from anywhere");
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // Reacts only to a left-button release and only while the button is enabled.
                if (SwingUtilities.isLeftMouseButton(e) && button.isEnabled()) {
                    // Covering all screens lets a pixel on any monitor be picked.
                    Rectangle rect = getScreenBounds(e.getPoint());
                    JDialog pickStage = new JDialog();
                    pickStage.setModal(true);
                    // Undecorated must be set before setOpacity, which rejects decorated windows.
                    pickStage.setUndecorated(true);
                    pickStage.setAlwaysOnTop(true);
                    pickStage.getRootPane().setWindowDecorationStyle(JRootPane.NONE);
                    // White at 20% opacity only tints the screen beneath, so the user can still
                    // see what to pick.
                    pickStage.getContentPane().setBackground(new Color(0xffffff));
                    pickStage.setLocation(rect.x, rect.y);
                    pickStage.setSize(rect.width, rect.height);

                    try {
                        // setOpacity throws when the platform lacks translucent windows; the pick
                        // is then abandoned without showing anything.
                        pickStage.setOpacity(0.2f);
                    } catch (Exception ex) {
                        return;
                    }

                    // Escape only hides the dialog, ending the pick with no callback.
                    registerEscapeClose(pickStage);

                    // rect is passed so the capture covers exactly the dialog's area, and mouse
                    // coordinates inside the dialog index the capture directly.
                    pickStage.addMouseListener(new PickReleaseListener(callback, pickStage, rect));
                    pickStage.setVisible(true);
                    pickStage.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
                    pickStage.requestFocus();
                }
            }

        });
        return button;
    }

    /**
     * Unions the bounds of every configuration of every screen device; e.g. two 1920x1080 screens
     * side by side give x 0, y 0, width 3840, height 1080.
     */
    private static Rectangle getScreenBounds(Point loc) {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gds = ge.getScreenDevices();
        Rectangle boundingBounds = new Rectangle();
        for (GraphicsDevice gd1 : gds) {
            GraphicsConfiguration[] gcs = gd1.getConfigurations();
            for (GraphicsConfiguration gc1 : gcs) {
                boundingBounds = boundingBounds.union(gc1.getBounds());
            }
        }
        if (boundingBounds == null) {
            boundingBounds = ge.getDefaultScreenDevice().getDefaultConfiguration().getBounds();
        }
        return boundingBounds;
    }

    private static void registerEscapeClose(JDialog pickStage) {
        final ActionListener listener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                pickStage.setVisible(false);
            }
        };
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component inside the dialog has
        // focus.
        pickStage.getRootPane().registerKeyboardAction(listener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

    }

}

/*
 * Finishes a screen color pick on mouse release. It hides the pick dialog first. For a left button
 * it captures the screen area the dialog covered, reads the pixel under the cursor, logs it and
 * passes it to the callback. The dialog is disposed after any button.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import velox.api.layer1.common.Log;

class PickReleaseListener extends MouseAdapter {

    final JDialog pickStage;
    final Rectangle rect;
    final ColorPicker.ColorCallback parent;

    PickReleaseListener(ColorPicker.ColorCallback parent, JDialog pickStage, Rectangle rect) {
        super();
        this.parent = parent;
        this.pickStage = pickStage;
        this.rect = rect;
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // Hidden before the capture so the overlay is not part of it.
        pickStage.setVisible(false);
        if (SwingUtilities.isLeftMouseButton(e)) {
            try {

                final Robot robot = new Robot();
                BufferedImage bi;
                bi = robot.createScreenCapture(rect);
                // Event coordinates are relative to the dialog, which starts at rect's corner, so
                // they index the capture directly.
                int rgb = bi.getRGB(e.getX(), e.getY());
                // new Color(int) ignores the alpha bits, so the reported color is always opaque.
                Color color = new Color(rgb);

                Log.debug("new Color(" + color.getRed() + ", " + color.getGreen() + ", " + color.getBlue() + ");");

                parent.onColorPicked(color);

            } catch (Exception ex) {
            }

        }
        pickStage.dispose();

    }

}

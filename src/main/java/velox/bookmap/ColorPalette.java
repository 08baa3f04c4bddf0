/*
 * Maps strings or integers onto a fixed ten-entry color palette, and picks a random palette color
 * that differs from a given one.
 */
package velox.bookmap;

import java.awt.Color;
import java.util.Random;

import velox.api.layer1.common.Log;

public final class ColorPalette {
    private static final Color[] colors = new Color[] { new Color(237, 177, 32), new Color(217, 83, 25), new Color(0, 114, 189), new Color(162, 20, 47), new Color(77, 190, 238), new Color(119, 172, 48), new Color(126, 47, 142), new Color(237, 177, 32), new Color(217, 83, 25), new Color(0, 114, 189) };

    public static Color colorForPair(String first, String second) {
        int hash = first.hashCode() * 27 + second.hashCode();
        return colorForHash(hash);
    }

    public static Color colorForHash(int index) {
        // Widening to long before Math.abs keeps Integer.MIN_VALUE non-negative; for example, -13
        // gives 13 % 10, which is index 3.
        return colors[(int)(Math.abs((long) index) % colors.length)];
    }

    public static Color nextColor(Color currentColor) {
        int tries = 100;
        Random rand = new Random();
        Color newColor = colorForHash(rand.nextInt());
        // Redraws while the pick equals the current color, up to about a hundred more draws, then
        // returns whatever was drawn last.
        while (currentColor.equals(newColor) && tries >= 0) {
            tries--;
            newColor = colorForHash(rand.nextInt());
        }
        if (tries == 0)
            Log.error("DefaultColorGenerator: generating random colors: " + "we are either extremly unlucky or something is wrong");
        return newColor;
    }
}

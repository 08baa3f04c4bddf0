/*
 * Picks colors from a fixed palette, either stably from a pair of names or at random, redrawing
 * the random pick while it equals a given color.
 */
package velox.bookmap;

import java.awt.Color;
import java.util.Random;

import velox.api.layer1.common.Log;

public class ColorGenerator {
    private static final Color[] PALETTE = new Color[] {
        new Color(237, 177, 32),
        new Color(217, 83, 25),
        new Color(0, 114, 189),
        new Color(162, 20, 47),
        new Color(77, 190, 238),
        new Color(119, 172, 48),
        new Color(126, 47, 142),
        new Color(237, 177, 32),
        new Color(217, 83, 25),
        new Color(0, 114, 189)
    };

    public static Color colorFor(String name1, String name2) {
        int color = name1.hashCode() * 27;
        color += name2.hashCode();
        return colorAt(color);
    }

    public static Color colorAt(int color) {
        // Widening to long before Math.abs matters: for Integer.MIN_VALUE the long absolute value
        // is 2147483648, so the index is 8 rather than a negative number.
        return PALETTE[(int)(Math.abs((long) color) % PALETTE.length)];
    }

    public static Color nextDistinctColor(Color color) {
        int count = 100;
        Random random = new Random();
        Color result = colorAt(random.nextInt());

        while (color.equals(result) && count-- >= 0) {
            result = colorAt(random.nextInt());
        }

        if (count == 0) {
            Log.error("DefaultColorGenerator: generating random colors: we are either extremly unlucky or something is wrong");
        }

        return result;
    }
}

/*
 * Supplies the line style for the theoretical average price line, falling back to the library's
 * default color when none is set and to width 3 when width is zero.
 */
package velox.bookmap;

import java.awt.Color;

import velox.api.layer1.layers.theoreticalaverage.Layer1ApiTheoreticalAveragePrice;
import velox.api.layer1.messages.indicators.IndicatorLineStyle;

public class TheoreticalAverageStyle {
    private static final Color DEFAULT_COLOR = Layer1ApiTheoreticalAveragePrice.defaultColor;
    private Color color;
    private int width;

    public Color getColor() {
        return color != null ? color : DEFAULT_COLOR;
    }

    public int getWidth() {
        return width != 0 ? width : 3;
    }

    public IndicatorLineStyle getLineStyle() {
        // Both width slots take getWidth(), so a width of 0 draws at 3.
        return new IndicatorLineStyle((short)-1, (short)4, getWidth(), (short)-256, (short)4, getWidth());
    }

    public void setWidth(int width) {
        this.width = width;
    }
}

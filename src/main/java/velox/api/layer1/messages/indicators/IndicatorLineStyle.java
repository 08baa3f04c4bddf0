package velox.api.layer1.messages.indicators;

import velox.api.layer1.activation.Layer1ApiPublic;

/**
 * Line look: a 16 bit on/off pattern (mask) stretched by a multiplier, and a width; once for the
 * chart line and once for the widget line.
 */
@Layer1ApiPublic
public class IndicatorLineStyle {
    public static final IndicatorLineStyle NONE = new IndicatorLineStyle((short) 0, (short) 1, 0, (short) 0, (short) 1, 0);

    public final short lineStyleMask;
    public final short lineStyleMultiplier;
    public final int lineWidth;
    public final short widgetLineStyleMask;
    public final short widgetLineStyleMultiplier;
    public final int widgetLineWidth;

    public IndicatorLineStyle(short lineStyleMask, short lineStyleMultiplier, int lineWidth,
            short widgetLineStyleMask, short widgetLineStyleMultiplier, int widgetLineWidth) {
        this.lineStyleMask = lineStyleMask;
        this.lineStyleMultiplier = lineStyleMultiplier;
        this.lineWidth = lineWidth;
        this.widgetLineStyleMask = widgetLineStyleMask;
        this.widgetLineStyleMultiplier = widgetLineStyleMultiplier;
        this.widgetLineWidth = widgetLineWidth;
    }
}

/*
 * Shared color constants for tabs, CVD buttons, separators and the default bid and ask colors,
 * plus display names for the best bid and best ask lines.
 */
package velox.gui.colors;

import java.awt.Color;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
public class Colors {

    public static final Color TAB_DEFAULT = new Color(199, 214, 222);

    public static final Color TAB_HOVER = Color.WHITE;

    public static final Color CVD_BUTTON_DEFAULT = TAB_DEFAULT;
    public static final Color CVD_BUTTON_HOVER = Color.WHITE;

    public static final Color SEPARATOR_COLOR = Color.GRAY;

    /**
     * Black with alpha 0, so it is fully transparent.
     */
    public static final Color TRANSPARENT = new Color(0, 0, 0, 0);

    /**
     * Opaque colors built from packed RGB integers.
     */
    public static final Color DEFAULT_COLOR_BID = new Color(0x2ECC71);
    public static final Color DEFAULT_COLOR_ASK = new Color(0xE74C3C);

    public static final String NAME_BEST_BID_LINE = "Best bid line";
    public static final String NAME_BEST_ASK_LINE = "Best ask line";

}

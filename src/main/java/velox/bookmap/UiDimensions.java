/*
 * Shared fixed pixel sizes, width by height, for large components, icons and buttons.
 */
package velox.bookmap;

import java.awt.Dimension;

public class UiDimensions {

    public static final Dimension LARGE_SIZE = new Dimension(170, 40);
    public static final Dimension ICON_SIZE = new Dimension(22, 22);
    public static final Dimension BUTTON_SIZE = new Dimension(80, 22);

}

package velox.bookmap;

import javax.swing.border.TitledBorder;

/**
 * Titled panel border with the given title justification.
 */
public class TitledBorderStyled extends TitledBorder {

    public static final int DEFAULT_STYLE = TitledBorder.DEFAULT_JUSTIFICATION;

    public TitledBorderStyled(String title, int style) {
        super(null, title, style, TitledBorder.DEFAULT_POSITION);
    }
}

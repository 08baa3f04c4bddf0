/*
 * Immutable pairing of a boolean flag with a text string.
 */
package velox.bookmap;

public class FlaggedText {
    public final boolean flag;
    public final String text;

    public FlaggedText(boolean flag, String text) {
        this.flag = flag;
        this.text = text;
    }
}

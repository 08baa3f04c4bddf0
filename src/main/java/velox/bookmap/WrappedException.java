/*
 * Checked exception that only carries another exception as its cause.
 */
package velox.bookmap;

public class WrappedException extends Exception {
    public WrappedException(Exception e) {
        super(e);
    }
}

/*
 * Wraps a handler or parse failure; the base reader loop stops on it.
 */
package velox.bookmap;

public class LineParseException extends Exception {
    public LineParseException(Exception e) {
        super(e);
    }
}

/*
 * Checked exception that carries only a message; no cause is attached.
 */
package velox.bookmap;

public class FileFormatException extends Exception {
    public FileFormatException(String message) {
        super(message);
    }
}

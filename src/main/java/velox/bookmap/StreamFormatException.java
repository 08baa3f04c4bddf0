/*
 * Checked exception type declaring no fields or constructors of its own.
 */
package velox.bookmap;

public final class StreamFormatException extends Exception {

}

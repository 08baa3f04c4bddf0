/*
 * A checked exception with no fields or constructors of its own.
 */
package velox.bookmap;

public class RecordingException extends Exception {

}

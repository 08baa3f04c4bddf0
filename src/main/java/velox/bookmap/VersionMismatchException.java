/*
 * Checked exception carrying no message or state, declared by connect and login.
 */
package velox.bookmap;

public final class VersionMismatchException extends Exception {
}

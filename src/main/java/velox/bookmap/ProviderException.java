/*
 * Checked exception with no fields beyond those of Exception.
 */
package velox.bookmap;

public class ProviderException extends Exception {

}

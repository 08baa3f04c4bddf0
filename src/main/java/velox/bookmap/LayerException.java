/*
 * Unchecked exception that carries only a message.
 */
package velox.bookmap;

public class LayerException extends RuntimeException {

	public LayerException(String message) {
		super(message);
	}
	
}

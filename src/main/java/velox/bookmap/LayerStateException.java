/*
 * Unchecked exception that carries only a message.
 */
package velox.bookmap;

public class LayerStateException extends RuntimeException {

	public LayerStateException(String message) {
		super(message);
	}
	
}

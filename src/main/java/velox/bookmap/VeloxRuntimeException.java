/*
 * Unchecked message-only exception; unlike VeloxError, catch (Exception) blocks catch it.
 */
package velox.bookmap;

public final class VeloxRuntimeException extends RuntimeException {

    public VeloxRuntimeException(String message) {
        super(message);
    }

}

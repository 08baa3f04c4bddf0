/*
 * Error subtype that can also chain an underlying cause, keeping that cause's stack trace.
 */
package velox.bookmap;

public final class VeloxErrorWithCause extends Error {

    public VeloxErrorWithCause(String message) {
        super(message);
    }

    public VeloxErrorWithCause(String message, Throwable cause) {
        super(message, cause);
    }
}

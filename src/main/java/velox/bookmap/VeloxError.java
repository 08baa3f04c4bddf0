/*
 * Error subtype with only a message, so it passes unchecked through catch (Exception) blocks.
 */
package velox.bookmap;

public final class VeloxError extends Error {

    public VeloxError(String message) {
        super(message);
    }
}

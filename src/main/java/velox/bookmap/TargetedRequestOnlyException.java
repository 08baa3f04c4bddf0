package velox.bookmap;

import velox.structuredexceptionhook.StructuredExceptionInformation;

/**
 * To indicate that some operation must be targeted, since its answer
 * depends on the underlying provider.
 */
public class TargetedRequestOnlyException extends RuntimeException {

    public TargetedRequestOnlyException(String message) {
        super(message);
    }

    public TargetedRequestOnlyException() {
        super("This method is only available via targeted request (due to " +
                "answer depending on underlying provider)");
    }

    /**
     * Only the text from info's toString is kept. info is not stored as a cause.
     */
    public TargetedRequestOnlyException(StructuredExceptionInformation info) {
        super(info.toString());
    }
}

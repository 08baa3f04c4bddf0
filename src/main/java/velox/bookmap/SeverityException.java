/*
 * Runtime exception carrying its own message and a FATAL or MINOR severity alongside a cause.
 * throwMinorWithMessage logs the cause, then throws the exception on a new thread, so the caller
 * continues and the throw ends only that thread.
 */
package velox.bookmap;

import velox.api.layer1.common.Log;

public class SeverityException extends RuntimeException {

    public enum Severity {
        FATAL,
        MINOR;

        public boolean isMinor() {
            return this == MINOR;
        }
    }

    private String message;
    private Severity severity;

    public SeverityException(String message, Severity severity, Exception causeException) {
        // Only the cause goes to super, so getMessage reflects the cause; the custom text is read
        // through getCustomMessage.
        super(causeException);
        this.message = message;
        this.severity = severity;
    }

    public String getCustomMessage() {
        return message;
    }

    public Severity getSeverity() {
        return severity;
    }

    public static void throwMinor(Exception ex){
        throwMinorWithMessage(ex, null);
    }

    public static void throwMinorWithMessage(Exception exceptionCause, String exceptionMessage){
        Log.error("Going to throw minor exception", exceptionCause);
        new Thread(() -> {throw new SeverityException( exceptionMessage, Severity.MINOR, exceptionCause);}).start();
    }

}

/*
 * Checked failure to reach the feed, holding a cause or a message.
 */
package velox.bookmap;

public class ConnectionException extends Exception {

    public ConnectionException(Exception e) {
        super(e);
    }

    public ConnectionException(String message) {
        super(message);
    }

}

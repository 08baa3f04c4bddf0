/*
 * Callbacks shared by the feed connections for lost links, errors and debug logging.
 */
package velox.bookmap;

public interface ConnectionHandler {
    void onConnectionLost();

    void onError(String message);

    void logDebug(String cause);
}

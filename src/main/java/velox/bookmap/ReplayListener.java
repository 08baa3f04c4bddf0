package velox.bookmap;

/**
 * Listener of a replay: raw recorded data, text events and the end of reading.
 */
public interface ReplayListener {

    void onReset();

    void onTextEvent(String event);

    void onUserBytes(String systemName, byte[] data);
}

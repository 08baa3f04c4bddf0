package velox.bookmap;

/**
 * User message carrying serialized data together with its type name (e.g. "DXFEED_BBO_EVENT.1").
 */
public class BboUserMessage {
    public final String type;
    public final byte[] data;

    public BboUserMessage(String type, byte[] data) {
        this.type = type;
        this.data = data;
    }
}

package velox.bookmap;

/** Keep-alive and reconnect options of a WebSocketClient2. */
public class ConnectionSettings {
    public boolean heartbeatEnabled;
    public boolean pingEnabled;
    public String pingMessage;
    public long pingDelay;
    public boolean autoReconnect;
}

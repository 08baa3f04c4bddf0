/*
 * Logs in over the feed's admin port. After the base class opens the socket, handshake reads
 * status lines and sends registration and credentials once it sees the not-connected status. It
 * returns when a connected status arrives. The handshake holds both the write lock and the parse
 * lock, so no other command or parsed line can interleave with the login. Afterwards, lines read
 * by the base reader thread are only echoed to the debug log.
 */
package velox.bookmap;

import java.io.IOException;

import velox.api.layer1.common.Log;

public class AdminConnection extends IQFeedConnection {
    private String loginId;
    private String password;

    public AdminConnection(ConnectionHandler listener, String loginId , String password) {
        super(PortConfig.getAdminPort(), listener);
        this.loginId = loginId;
        this.password = password;
    }

    @Override
    protected void handshake() throws IOException, ProviderException, ConnectionException {
        synchronized (lock) {
            synchronized (parseLock) {
                String line;
                int i;
                boolean isConnectSent = false;

                // wait for "connected" message and skip messages header
                for (i = 0; (line = reader.readLine()) != null && i < 20; i++) {
                    Log.info("IQFeed admin line: " + line);
                    // The flag sends the four login commands only once, even if several
                    // not-connected lines arrive first.
                    if (line.contains(",Not Connected,") && isConnectSent == false) {
                        sendCommand("S,REGISTER CLIENT APP,YOUR_PRODUCT_ID,0.1.0.0");
                        sendCommand("S,SET LOGINID," + loginId);
                        sendCommand("S,SET PASSWORD," + password);
                        sendCommand("S,CONNECT");
                        isConnectSent = true;
                    } else {
                        if (line.contains(",Connected,"))
                            // all good
                            break;
                        else if (line.startsWith("E,5.1"))
                            throw new ProviderException();
                    }
                }

                if (i >= 20)
                    throw new ConnectionException("Unable to connect to IQFeed Connection Manager");
            }
        }
    }

    @Override
    protected void processLine(String line) {
        if (AppConfig.debugEnabled) {
            listener.logDebug("A:" + line);
        }
    }
}

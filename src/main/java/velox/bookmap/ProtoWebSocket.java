/*
 * Wraps a WebSocket client that carries binary protocol-buffer frames and fans its events out to
 * registered ConnectionListeners. The anonymous client subclass turns open, close and error events
 * into onConnected, onDisconnected and onError, and parses each binary frame into a
 * Proto.ServerMsg before passing it to every listener; text frames are dropped. Listeners must be
 * added before connect() to see the open event. Outgoing messages are serialized with toByteArray,
 * and a send with no connection is logged rather than thrown.
 */
package velox.bookmap;

import com.cqg.webapi.Proto;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.UnresolvedAddressException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;

import javax.net.ssl.SSLContext;

import org.java_websocket.client.DefaultSSLWebSocketClientFactory;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

import velox.api.layer1.common.Log;

public final class ProtoWebSocket {
    private final WebSocketClient client;
    /**
     * Iterated by every client callback; LinkedList allows duplicates, so a listener added twice
     * is called twice, and removeListener drops only one occurrence.
     */
    private final LinkedList<ConnectionListener> subscribers = new LinkedList<>();

    public ProtoWebSocket(URI uri) {
        client = new WebSocketClient(uri, new Draft_17()) {

            @Override
            public void onOpen(ServerHandshake handshakedata) {
                for(ConnectionListener b: subscribers) {
                    b.onConnected();
                }
            }

            @Override
            public void onMessage(String message) {
                // nop, only binary
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                super.onMessage(bytes);
                // A null result means the frame failed to parse; listeners have then already had
                // onError, and no onServerMessage follows.
                Proto.ServerMsg msg = parseServerMsg(bytes);
                if(msg != null) {
                    for (ConnectionListener b : subscribers) {
                        b.onServerMessage(msg);
                    }
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                for (ConnectionListener b : subscribers) {
                    b.onDisconnected();
                }
            }

            @Override
            public void onError(Exception ex) {
                if(ex instanceof UnresolvedAddressException) {
                    Log.info("exception (usually caused by internet connection issues):", ex);
                } else {
                    Log.warn("exception:", ex);
                }
                // Listeners get the exception's toString, its class name plus message, after it is
                // logged.
                notifyError(ex.toString());
            }
        };
        // TLS for wss:// only (a plain ws:// address is a server on this machine)
        if ("wss".equals(uri.getScheme())) try {
            SSLContext sslContext;
            sslContext = SSLContext.getInstance( "TLS" );
            // Passing null key managers, trust managers and random source makes init use the
            // platform defaults.
            sslContext.init(null, null, null);
            client.setWebSocketFactory( new DefaultSSLWebSocketClientFactory( sslContext ) );
        } catch (NoSuchAlgorithmException e) {
            notifyError(e.toString());
        } catch (KeyManagementException e) {
            notifyError(e.toString());
        }
    }

    public void connect() {
        // Opens the connection in the background, so this returns before the handshake;
        // onConnected signals success.
        client.connect();
    }

    public void send(Proto.ClientMsg msg) {
        try {
            client.send(msg.toByteArray());
        } catch (WebsocketNotConnectedException ex) {
            Log.error("Attempt to send a message while there is no connection", ex);
        }
    }

    public void disconnect() {
        client.close();
    }

    public void addListener(ConnectionListener b) {
        subscribers.add(b);
    }

    public void removeListener(ConnectionListener b) {
        subscribers.remove(b);
    }

    private Proto.ServerMsg parseServerMsg(ByteBuffer data) {
        Proto.ServerMsg msg = null;
        try {
            // Parse failures become an onError to listeners and a null return instead of a thrown
            // exception.
            msg = Proto.ServerMsg.newBuilder().mergeFrom(data.array()).build();
        } catch (InvalidProtocolBufferException e) {
            notifyError(e.toString());
        }
        return msg;
    }

    private void notifyError(String message) {
        for(ConnectionListener b: subscribers) {
            b.onError(message);
        }
    }

}

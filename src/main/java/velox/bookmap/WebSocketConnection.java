/*
 * Wraps one TLS WebSocket client. The constructor builds a WebSocketHandler that calls back into
 * this object, send turns each ClientMsg into a binary protobuf frame, and incoming frames are
 * parsed here into ServerMsg. The handler reads the listeners list for every event, so a listener
 * must be added before the client connects to see onOpened.
 */
package velox.bookmap;

import com.cqg.webapi.Proto;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.URI;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;

import javax.net.ssl.SSLContext;

import org.java_websocket.client.DefaultSSLWebSocketClientFactory;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.exceptions.WebsocketNotConnectedException;

import velox.api.layer1.common.Log;

/**
 * Handles communication with server by means of the WebSocket protocol.
 * Parsing of the server message is implemented here.
 */
public final class WebSocketConnection {
    final LinkedList<ConnectionListener2> listeners = new LinkedList<>();

    final WebSocketClient client;

    public WebSocketConnection(URI uri) {
        Draft_17 protocol = new Draft_17();
        client = new WebSocketHandler(this, uri, protocol);
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers, trust managers and random source select the JVM defaults.
            sslContext.init(null, null, null);
            client.setWebSocketFactory(new DefaultSSLWebSocketClientFactory(sslContext));
        } catch (NoSuchAlgorithmException e) {
            notifyError(e.toString());
        } catch (KeyManagementException e) {
            notifyError(e.toString());
        }
    }

    public void send(Proto.ClientMsg protoMsg) {
        try {
            // A send while not connected is logged and dropped, so callers get no exception.
            client.send(protoMsg.toByteArray());
        } catch (WebsocketNotConnectedException ex) {
            Log.error("Attempt to send a message while there is no connection", ex);
        }
    }

    Proto.ServerMsg parseServerMsg(ByteBuffer buffer) {
        try {
            // A frame that fails to parse is reported to listeners as an error and yields null,
            // which the handler skips.
            return Proto.ServerMsg.newBuilder().mergeFrom(buffer.array()).build();
        } catch (InvalidProtocolBufferException e) {
            notifyError(e.toString());
            return null;
        }
    }

    void notifyError(String msg) {
        for (ConnectionListener2 listener: listeners) {
            listener.onError(msg);
        }
    }
}

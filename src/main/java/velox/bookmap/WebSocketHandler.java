/*
 * Adapts java_websocket client events to the owner's ConnectionListener2 list. A completed
 * handshake becomes onOpened, binary frames are parsed by the owner and delivered as ServerMsg,
 * and close and error are forwarded. Text frames are ignored.
 */
package velox.bookmap;

import com.cqg.webapi.Proto;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.UnresolvedAddressException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

import velox.api.layer1.common.Log;

final class WebSocketHandler extends WebSocketClient {
    private WebSocketConnection owner;

    WebSocketHandler(WebSocketConnection owner, URI uri, Draft protocol) {
        super(uri, protocol);
        this.owner = owner;
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        for (ConnectionListener2 listener: owner.listeners) {
            listener.onOpened();
        }
    }

    @Override
    public void onMessage(String message) {

    }

    @Override
    public void onMessage(ByteBuffer bytes) {
        super.onMessage(bytes);
        Proto.ServerMsg msg = owner.parseServerMsg(bytes);
        // Null means parsing failed and the owner has already reported it.
        if (msg != null) {
            for (ConnectionListener2 listener : owner.listeners) {
                listener.onMessage(msg);
            }
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        // Close code, reason and remote flag are not passed on.
        for (ConnectionListener2 listener: owner.listeners) {
            listener.onClosed();
        }
    }

    @Override
    public void onError(Exception ex) {
        // Only the log level differs; every error reaches listeners as ex.toString(), whose class
        // name ApiSession.onError matches.
        if (ex instanceof UnresolvedAddressException) {
            Log.info("exception (usually caused by internet connection issues):", ex);
        } else {
            Log.warn("exception:", ex);
        }
        owner.notifyError(ex.toString());
    }
}

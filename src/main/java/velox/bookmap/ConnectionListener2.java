/*
 * Events WebSocketConnection reports: open, parsed server message, error text, close.
 */
package velox.bookmap;

import com.cqg.webapi.Proto;

public interface ConnectionListener2 {
    void onOpened();
    void onMessage(Proto.ServerMsg msg);
    void onError(String msg);
    void onClosed();
}

/*
 * Callbacks for a connection opening, delivering parsed server messages, closing and failing.
 */
package velox.bookmap;

import com.cqg.webapi.Proto;

public interface ConnectionListener {
    void onConnected();
    void onServerMessage(Proto.ServerMsg msg);
    void onDisconnected();
    void onError(String message);
}

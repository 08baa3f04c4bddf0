/*
 * Receives ApiClient's session events: raw messages, time sync, logoff, logon failure, errors,
 * disconnects and reconnects.
 */
package velox.bookmap;

import com.cqg.webapi.Proto.ServerMsg;

public interface SessionListener {

    void onMessage(ServerMsg message);

    void onTimeSync(long unixTime, boolean restored);

    void onLoggedOff(String reason, boolean disconnected);
    void onLogonFailed(String reason, int code);

    void onError(String message);

    void onDisconnected();
    void onConnected();
    
}

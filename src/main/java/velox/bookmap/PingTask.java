/*
 * Timer task from handleDisconnect that asks the websocket to reconnect while the provider is
 * marked connected, and otherwise cancels its own timer.
 */
package velox.bookmap;

import java.util.TimerTask;

class PingTask extends TimerTask {
    final ConnectionStateListener listener;

    PingTask(ConnectionStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.provider.connected) {
            listener.provider.webSocket.reconnect();
        } else {
            this.listener.reconnectTimer.cancel();
        }

    }
}

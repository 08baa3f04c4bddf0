/*
 * Retries the connection on the listener's timer: while the provider is still marked connected it
 * calls reconnect, otherwise it cancels that timer.
 */
package velox.bookmap;

import java.util.TimerTask;

final class ConnectionCheckTask2 extends TimerTask {

    private GdaxConnectionListener owner;

    ConnectionCheckTask2(GdaxConnectionListener gdaxConnectionHandler) {
        this.owner = gdaxConnectionHandler;
    }

    @Override
    public final void run() {
        if (this.owner.provider.connected) {
            this.owner.provider.webSocket.reconnect();
        } else {
            this.owner.checkTimer.cancel();
        }
    }
}

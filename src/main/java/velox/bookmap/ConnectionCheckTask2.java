package velox.bookmap;

import java.util.TimerTask;

final class ConnectionCheckTask2 extends TimerTask {

    private KeClosure8 owner;

    ConnectionCheckTask2(KeClosure8 gdaxConnectionHandler) {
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

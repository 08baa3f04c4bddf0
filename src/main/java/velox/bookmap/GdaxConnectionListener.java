/*
 * Reacts to websocket lifecycle events for the provider. A close or failure starts recovery
 * through handleFailure, which empties the order books, reports the loss and starts a timer of
 * ConnectionCheckTask2 retries. The next onConnected resubscribes, cancels that timer and reports
 * restoration. These methods share the reconnecting flag, so only the first failure of an outage
 * starts recovery.
 */
package velox.bookmap;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Timer;

import javax.websocket.CloseReason;

import velox.api.layer1.common.Log;
import velox.api.layer1.data.DisconnectionReason;
import velox.api.layer1.providers.cryptoexchange.GdaxRawInstrumentsHolder;

final class GdaxConnectionListener implements WebSocketClient.ConnectionListener {

    /**
     * Set by handleFailure and cleared by onConnected; while it is true, further closes and
     * failures are ignored.
     */
    private boolean reconnecting;
    Timer checkTimer;
    final GdaxProvider provider;

    GdaxConnectionListener(GdaxProvider provider) {
        this.provider = provider;
        this.reconnecting = false;
    }

    @Override
    public final void onConnected() {
        this.provider.adminListener.onLoginSuccessful();

        if (this.reconnecting) {
            this.provider.webSocket.sendAll(this.provider.signSubscribeMessages(
                GdaxRawInstrumentsHolder.GdaxRawInstrument.getMessagesForSubscribe(this.provider.subscribedInstruments)));
            this.checkTimer.cancel();
            this.provider.adminListener.onConnectionRestored();
            this.provider.reconnectListener.onReconnected();
        }
        this.reconnecting = false;
        // Every instrument goes back to NOT_ASKED, so MessageParseTask requests a fresh snapshot
        // on the next message for it.
        for (Map.Entry<GdaxRawInstrumentsHolder.GdaxRawInstrument, GdaxProvider.InstrumentState> entry : provider.instrumentStates.entrySet()) {
            entry.setValue(GdaxProvider.InstrumentState.NOT_ASKED);
        }
    }

    @Override
    public final boolean onClosed(CloseReason reason) {
        if (!this.reconnecting && this.provider.connected) {
            // An abnormal close while nothing is subscribed is reported as fatal and starts no
            // reconnect timer.
            if (reason.getCloseCode().getCode() == CloseReason.CloseCodes.CLOSED_ABNORMALLY.getCode() && this.provider.subscriptions.isEmpty()) {
                this.provider.adminListener.onConnectionLost(DisconnectionReason.FATAL,
                    "Connection was closed by GDAX because you did not subscribe to an instrument");
            } else {
                handleFailure(reason.toString());
            }
        }
        return false;
    }

    @Override
    public final boolean onFailed(Throwable exception) {
        if (!this.reconnecting) {
            handleFailure(exception.getMessage());
        }
        return false;
    }

    private void handleFailure(String reason) {
        // The flag is set before the task is queued, so a failure that arrives in the meantime is
        // already ignored.
        this.reconnecting = true;
        this.provider.executor.execute(() -> {
            this.provider.pendingInstruments.addAll(this.provider.subscribedInstruments);
            this.provider.notifyInstrumentsSubscribed();
            for (GdaxRawInstrumentsHolder.GdaxRawInstrument currencyPair : this.provider.subscribedInstruments) {
                // Each subscribed book is replaced by an empty one; a book that is missing is only
                // logged and is still added.
                InstrumentReference orderBookInstrument = new InstrumentReference(currencyPair);
                try {
                    this.provider.orderManager.removeOrderBook(orderBookInstrument);
                } catch (NoSuchElementException e) {
                    Log.warn("Order book for currency pair not found ", e);
                }
                this.provider.orderManager.addOrderBook(orderBookInstrument);
            }
            this.provider.adminListener.onConnectionLost(DisconnectionReason.NO_INTERNET, reason);
            this.checkTimer = new Timer();
            // The first retry comes after 2000 ms, then one every 2000 ms, until onConnected or
            // the task itself cancels the timer.
            this.checkTimer.schedule(new ConnectionCheckTask2(this), 2000, 2000);
        });
    }
}

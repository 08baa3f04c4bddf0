/*
 * Tracks the websocket's connection state for the provider and runs its own reconnect cycle
 * instead of the client's. On a close or error it refuses the client's reconnect and, on
 * subscribeExecutor, rebuilds the order books of subscribed instruments. It then reports the loss
 * and starts a timer whose PingTask retries every 2 seconds. When the socket opens after a loss,
 * it resubscribes, stops the timer and reports that the connection is restored.
 */
package velox.bookmap;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Timer;

import javax.websocket.CloseReason;

import velox.api.layer1.common.Log;
import velox.api.layer1.data.DisconnectionReason;
import velox.api.layer1.providers.cryptoexchange.GdaxRawInstrumentsHolder;

class ConnectionStateListener implements WebSocketClient2.ReconnectPolicy {
    /**
     * Set by handleDisconnect and cleared by onOpened. It stops a second close or error from
     * starting another disconnect sequence, and it marks the next open as a recovery.
     */
    private boolean connectionLost;
    Timer reconnectTimer;
    final GdaxProvider provider;

    ConnectionStateListener(GdaxProvider provider) {
        this.provider = provider;
        this.connectionLost = false;
    }

    @Override
    public void onOpened() {
        provider.adminListener.onLoginSuccessful();
        // Subscriptions are resent, the timer is cancelled and restore notices are sent only after
        // a recorded loss.
        if (this.connectionLost) {
            provider.webSocket.sendAll(
                    provider.signSubscribeMessages(GdaxRawInstrumentsHolder.GdaxRawInstrument.getMessagesForSubscribe(provider.subscribedInstruments))
            );
            this.reconnectTimer.cancel();
            provider.adminListener.onConnectionRestored();
            provider.connectionListener.onConnectionRestored();
        }

        this.connectionLost = false;
        // Each open puts every instrument back to NOT_ASKED, so MessageParser requests a fresh
        // snapshot on that instrument's next message.
        Iterator iterator = provider.instrumentStates.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            entry.setValue(GdaxProvider.SubscriptionState.NOT_ASKED);
        }

    }

    @Override
    public boolean shouldReconnectOnClose(CloseReason reason) {
        if (!this.connectionLost && provider.connected) {
            // An abnormal close while the provider has no instruments is reported as fatal and
            // skips handleDisconnect, so no reconnect timer starts.
            if (reason.getCloseCode().getCode() == CloseReason.CloseCodes.CLOSED_ABNORMALLY.getCode() && provider.instruments.isEmpty()) {
                provider.adminListener.onConnectionLost(DisconnectionReason.FATAL, "Connection was closed by GDAX because you did not subscribe to an instrument");
            } else {
                this.handleDisconnect(reason.toString());
            }
        }

        // Both policies return false, so reconnecting is left to PingTask.
        return false;
    }

    @Override
    public boolean shouldReconnectOnError(Throwable error) {
        if (!this.connectionLost) {
            this.handleDisconnect(error.getMessage());
        }

        return false;
    }

    protected void handleDisconnect(String reason) {
        this.connectionLost = true;
        provider.subscribeExecutor.execute(() -> {
            provider.gdaxInstruments.addAll(provider.subscribedInstruments);
            provider.notifyInstrumentsSubscribed();

            for (GdaxRawInstrumentsHolder.GdaxRawInstrument instrument : provider.subscribedInstruments) {
                ExchangeConfig.Instrument orderBookInstrument = new ExchangeConfig.Instrument(instrument);

                try {
                    provider.orderManager.clearBook(orderBookInstrument);
                } catch (NoSuchElementException e) {
                    Log.warn("Order book for currency pair not found " + orderBookInstrument.getSymbol(), e);
                }

                provider.orderManager.addOrderBook(orderBookInstrument);
            }

            provider.adminListener.onConnectionLost(DisconnectionReason.NO_INTERNET, reason);
            this.reconnectTimer = new Timer();
            // The first attempt comes after 2000 ms and then one every 2000 ms, until onOpened or
            // PingTask cancels the timer.
            this.reconnectTimer.schedule(new PingTask(this), 2000L, 2000L);
        });
    }
}

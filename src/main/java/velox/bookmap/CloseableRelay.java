/*
 * Wraps a relay so that closing it stops event delivery. Each overridden listener callback
 * forwards only while the active flag is true, and close clears the flag and closes the relay
 * below at most once. The callbacks and close share this object's monitor, so close waits for a
 * callback in progress, and any callback entered afterwards sees the flag cleared and does
 * nothing.
 */
package velox.bookmap;

import java.util.concurrent.atomic.AtomicBoolean;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.data.BalanceInfo;
import velox.api.layer1.data.DisconnectionReason;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.LoginFailedReason;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.SystemTextMessageType;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.Layer1ApiRelay;

public class CloseableRelay extends Layer1ApiRelay implements AutoCloseable {

    /**
     * Starts true and is only ever cleared, by close; once it is false, no overridden callback
     * forwards again.
     */
    private AtomicBoolean active = new AtomicBoolean(true);

    public CloseableRelay(Layer1ApiProvider provider) {
        super(provider);
    }

    @Override
    public synchronized void onUserMessage(Object data) {
        if (active.get()) {
            super.onUserMessage(data);
        }
    }

    @Override
    public synchronized void close() {
        // compareAndSet lets only the first close through, so repeated calls don't close the relay
        // below twice.
        if (active.compareAndSet(true, false)) {
            super.close();
        }
    }

    @Override
    public synchronized void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        if (active.get()) {
            super.onInstrumentAdded(alias, instrumentInfo);
        }
    }

    @Override
    public synchronized void onInstrumentRemoved(String alias) {
        if (active.get()) {
            super.onInstrumentRemoved(alias);
        }
    }

    @Override
    public synchronized void onInstrumentNotFound(String symbol, String exchange, String type) {
        if (active.get()) {
            super.onInstrumentNotFound(symbol, exchange, type);
        }
    }

    @Override
    public synchronized void onInstrumentAlreadySubscribed(String symbol, String exchange, String type) {
        if (active.get()) {
            super.onInstrumentAlreadySubscribed(symbol, exchange, type);
        }
    }

    /**
     * Market data callbacks follow the same pattern: they are forwarded while active and silently
     * dropped after close.
     */
    @Override
    public synchronized void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
        if (active.get()) {
            super.onTrade(alias, price, size, tradeInfo);
        }
    }

    @Override
    public synchronized void onDepth(String alias, boolean isBid, int price, int size) {
        if (active.get()) {
            super.onDepth(alias, isBid, price, size);
        }
    }

    @Override
    public synchronized void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
        // Order events arriving after close are dropped rather than queued.
        if (active.get()) {
            super.onOrderUpdated(orderInfoUpdate);
        }
    }

    @Override
    public synchronized void onOrderExecuted(ExecutionInfo executionInfo) {
        if (active.get()) {
            super.onOrderExecuted(executionInfo);
        }
    }

    @Override
    public synchronized void onStatus(StatusInfo statusInfo) {
        if (active.get()) {
            super.onStatus(statusInfo);
        }
    }

    @Override
    public synchronized void onBalance(BalanceInfo balanceInfo) {
        if (active.get()) {
            super.onBalance(balanceInfo);
        }
    }

    @Override
    public synchronized void onLoginFailed(LoginFailedReason loginFailedReason, String message) {
        if (active.get()) {
            super.onLoginFailed(loginFailedReason, message);
        }
    }

    @Override
    public synchronized void onLoginSuccessful() {
        if (active.get()) {
            super.onLoginSuccessful();
        }
    }

    /**
     * Connection events are also dropped once closed, so listeners above see nothing after close
     * returns.
     */
    @Override
    public synchronized void onConnectionLost(DisconnectionReason disconnectionReason, String message) {
        if (active.get()) {
            super.onConnectionLost(disconnectionReason, message);
        }
    }

    @Override
    public synchronized void onConnectionRestored() {
        if (active.get()) {
            super.onConnectionRestored();
        }
    }

    @Override
    public synchronized void onSystemTextMessage(String text, SystemTextMessageType type) {
        if (active.get()) {
            super.onSystemTextMessage(text, type);
        }
    }
}

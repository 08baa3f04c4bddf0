/*
 * Forwards listener callbacks and user messages to Layer1ApiRelay only while a flag is open.
 * close() clears the flag once and closes the superclass once. Each overridden method synchronizes
 * on the instance, so close() waits for any forward already in progress. After close() returns,
 * none of the overridden callbacks forward anything.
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

/* stops forwarding events once closed; closing happens only once */
public final class GatedLayer1ApiRelay extends Layer1ApiRelay implements AutoCloseable {

    /**
     * Starts open and nothing sets it back to true, so once closed the relay cannot be reopened.
     */
    private AtomicBoolean open = new AtomicBoolean(true);

    public GatedLayer1ApiRelay(Layer1ApiProvider provider) {
        super(provider);
    }

    @Override
    public final synchronized void onUserMessage(Object data) {
        if (open.get()) {
            super.onUserMessage(data);
        }
    }

    @Override
    public final synchronized void close() {
        // compareAndSet succeeds only on the first call; later calls do nothing, so super.close()
        // runs at most once.
        if (open.compareAndSet(true, false)) {
            super.close();
        }
    }

    @Override
    public final synchronized void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        if (open.get()) {
            super.onInstrumentAdded(alias, instrumentInfo);
        }
    }

    @Override
    public final synchronized void onInstrumentRemoved(String alias) {
        if (open.get()) {
            super.onInstrumentRemoved(alias);
        }
    }

    @Override
    public final synchronized void onInstrumentNotFound(String symbol, String exchange, String type) {
        if (open.get()) {
            super.onInstrumentNotFound(symbol, exchange, type);
        }
    }

    @Override
    public final synchronized void onInstrumentAlreadySubscribed(String symbol, String exchange, String type) {
        if (open.get()) {
            super.onInstrumentAlreadySubscribed(symbol, exchange, type);
        }
    }

    @Override
    public final synchronized void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
        // Each gated callback checks the flag inside the lock. For example, a trade arriving after
        // close() has returned is dropped silently and raises no error.
        if (open.get()) {
            super.onTrade(alias, price, size, tradeInfo);
        }
    }

    @Override
    public final synchronized void onDepth(String alias, boolean isBid, int price, int size) {
        if (open.get()) {
            super.onDepth(alias, isBid, price, size);
        }
    }

    @Override
    public final synchronized void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
        if (open.get()) {
            super.onOrderUpdated(orderInfoUpdate);
        }
    }

    @Override
    public final synchronized void onOrderExecuted(ExecutionInfo executionInfo) {
        if (open.get()) {
            super.onOrderExecuted(executionInfo);
        }
    }

    @Override
    public final synchronized void onStatus(StatusInfo statusInfo) {
        if (open.get()) {
            super.onStatus(statusInfo);
        }
    }

    @Override
    public final synchronized void onBalance(BalanceInfo balanceInfo) {
        if (open.get()) {
            super.onBalance(balanceInfo);
        }
    }

    @Override
    public final synchronized void onLoginFailed(LoginFailedReason loginFailedReason, String s) {
        if (open.get()) {
            super.onLoginFailed(loginFailedReason, s);
        }
    }

    @Override
    public final synchronized void onLoginSuccessful() {
        if (open.get()) {
            super.onLoginSuccessful();
        }
    }

    @Override
    public final synchronized void onConnectionLost(DisconnectionReason disconnectionReason, String s) {
        if (open.get()) {
            super.onConnectionLost(disconnectionReason, s);
        }
    }

    @Override
    public final synchronized void onConnectionRestored() {
        if (open.get()) {
            super.onConnectionRestored();
        }
    }

    @Override
    public final synchronized void onSystemTextMessage(String text, SystemTextMessageType type) {
        if (open.get()) {
            super.onSystemTextMessage(text, type);
        }
    }

}

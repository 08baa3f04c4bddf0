/*
 * Turns each listener callback it overrides into a Runnable that calls the plain relay behavior,
 * and hands that Runnable to runOnDispatcher. A subclass then decides where and when events reach
 * the listeners above. Provider calls are not overridden here and stay direct. passUserMessage is
 * the one path that forwards a user message without the dispatcher.
 */
package velox.bookmap;

import velox.api.layer1.Layer1ApiListener;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.data.BalanceInfo;
import velox.api.layer1.data.DisconnectionReason;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.LoginFailedReason;
import velox.api.layer1.data.MarketMode;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.SystemTextMessageType;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.Layer1ApiRelay;

public abstract class DispatchingRelay extends Layer1ApiRelay implements Layer1ApiListener {
    
    public DispatchingRelay(Layer1ApiProvider provider) {
        super(provider);
    }

    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        // The lambda calls super, so when the dispatcher runs it the event goes to the relay's own
        // forwarding and not back into this override; calling this.onInstrumentAdded there would
        // loop through runOnDispatcher forever.
        runOnDispatcher(() -> { super.onInstrumentAdded(alias, instrumentInfo); });
    }

    @Override
    public void onInstrumentRemoved(String alias) {
        runOnDispatcher(() -> { super.onInstrumentRemoved(alias); });
    }

    @Override
    public void onInstrumentNotFound(String symbol, String exchange, String type) {
        runOnDispatcher(() -> { super.onInstrumentNotFound(symbol, exchange, type); });        
    }

    @Override
    public void onInstrumentAlreadySubscribed(String symbol, String exchange, String type) {
        runOnDispatcher(() -> { super.onInstrumentAlreadySubscribed(symbol, exchange, type); });
    }

    @Override
    public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
        runOnDispatcher(() -> { super.onTrade(alias, price, size, tradeInfo); });
    }

    @Override
    public void onDepth(String alias, boolean isBid, int price, int size) {
        // High-rate market data goes through the same path, so any wait inside runOnDispatcher
        // stalls the thread that delivered the depth update.
        runOnDispatcher(() -> { super.onDepth(alias, isBid, price, size); });
    }

    @Override
    public void onMboSend(String alias, String orderId, boolean isBid, int price, int size) {
        // The lambda captures the arguments as they are; the dispatcher sees the same objects and
        // values the caller passed.
        runOnDispatcher(() -> { super.onMboSend(alias, orderId, isBid, price, size); });
    }

    @Override
    public void onMboReplace(String alias, String orderId, int price, int size) {
        runOnDispatcher(() -> { super.onMboReplace(alias, orderId, price, size); });
    }

    @Override
    public void onMboCancel(String alias, String orderId) {
        runOnDispatcher(() -> { super.onMboCancel(alias, orderId); });
    }

    @Override
    public void onMarketMode(String alias, MarketMode marketMode) {
        runOnDispatcher(() -> { super.onMarketMode(alias, marketMode); });
    }

    @Override
    public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
        runOnDispatcher(() -> { super.onOrderUpdated(orderInfoUpdate); });
    }

    @Override
    public void onOrderExecuted(ExecutionInfo executionInfo) {
        runOnDispatcher(() -> { super.onOrderExecuted(executionInfo); });
    }

    @Override
    public void onStatus(StatusInfo statusInfo) {
        runOnDispatcher(() -> { super.onStatus(statusInfo); });
    }

    @Override
    public void onBalance(BalanceInfo balanceInfo) {
        runOnDispatcher(() -> { super.onBalance(balanceInfo); });
    }

    @Override
    public void onLoginFailed(LoginFailedReason loginFailedReason, String message) {
        runOnDispatcher(() -> { super.onLoginFailed(loginFailedReason, message); });
    }

    @Override
    public void onLoginSuccessful() {
        runOnDispatcher(() -> { super.onLoginSuccessful(); });
    }

    @Override
    public void onConnectionLost(DisconnectionReason disconnectionReason, String message) {
        runOnDispatcher(() -> { super.onConnectionLost(disconnectionReason, message); });
    }

    @Override
    public void onConnectionRestored() {
        runOnDispatcher(() -> { super.onConnectionRestored(); });
    }

    @Override
    public void onSystemTextMessage(String text, SystemTextMessageType type) {
        runOnDispatcher(() -> { super.onSystemTextMessage(text, type); });
    }

    @Override
    public void onUserMessage(Object data) {
        // User messages from below are dispatched like market events, so a blocking subclass holds
        // them back too.
        runOnDispatcher(() -> { super.onUserMessage(data); });
    }
    
    /**
     * Bypasses runOnDispatcher and forwards on the current thread right away, even while a
     * subclass is holding events back.
     */
    public void passUserMessage(Object data) {
        super.onUserMessage(data);
    }

    /**
     * Implementations must run the runnable exactly once for the event to reach listeners; running
     * it inline on the caller's thread is allowed, as BlockingDataLayer does.
     */
    protected abstract void runOnDispatcher(Runnable runnable);
    
    
}

/*
 * Intercepts each listener callback it overrides and hands the superclass's forwarding step to the
 * abstract dispatch method as a Runnable, instead of forwarding at once. The subclass's dispatch
 * therefore decides on which thread, and when, each event reaches the listeners further down the
 * chain. passThroughUserMessage is a second path that skips dispatch and forwards a user message
 * straight away on the caller's thread.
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

public abstract class DispatchingListenerRelay extends Layer1ApiRelay implements Layer1ApiListener {

    public DispatchingListenerRelay(Layer1ApiProvider provider) {
        super(provider);
    }

    /**
     * The lambda captures the arguments when the callback arrives. super.onInstrumentAdded inside
     * it binds to Layer1ApiRelay's forwarding, so running the task delivers the event without
     * going back through dispatch.
     */
    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instr) {
        dispatch(() -> super.onInstrumentAdded(alias, instr));
    }

    @Override
    public void onInstrumentRemoved(String alias) {
        dispatch(() -> super.onInstrumentRemoved(alias));
    }

    @Override
    public void onInstrumentNotFound(String alias, String symbol, String exchange) {
        dispatch(() -> super.onInstrumentNotFound(alias, symbol, exchange));
    }

    @Override
    public void onInstrumentAlreadySubscribed(String alias, String symbol, String exchange) {
        dispatch(() -> super.onInstrumentAlreadySubscribed(alias, symbol, exchange));
    }

    @Override
    public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
        dispatch(() -> super.onTrade(alias, price, size, tradeInfo));
    }

    /**
     * Depth, MBO and trade events follow the same pattern. If dispatch runs its tasks in order on
     * a single thread, downstream listeners see the events in the order they arrived here.
     */
    @Override
    public void onDepth(String alias, boolean isBid, int price, int size) {
        dispatch(() -> super.onDepth(alias, isBid, price, size));
    }

    @Override
    public void onMboSend(String alias, String orderId, boolean isBid, int price, int size) {
        dispatch(() -> super.onMboSend(alias, orderId, isBid, price, size));
    }

    @Override
    public void onMboReplace(String alias, String orderId, int price, int size) {
        dispatch(() -> super.onMboReplace(alias, orderId, price, size));
    }

    @Override
    public void onMboCancel(String alias, String orderId) {
        dispatch(() -> super.onMboCancel(alias, orderId));
    }

    @Override
    public void onMarketMode(String alias, MarketMode marketMode) {
        dispatch(() -> super.onMarketMode(alias, marketMode));
    }

    @Override
    public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
        dispatch(() -> super.onOrderUpdated(orderInfoUpdate));
    }

    @Override
    public void onOrderExecuted(ExecutionInfo executionInfo) {
        dispatch(() -> super.onOrderExecuted(executionInfo));
    }

    @Override
    public void onStatus(StatusInfo statusInfo) {
        dispatch(() -> super.onStatus(statusInfo));
    }

    @Override
    public void onBalance(BalanceInfo balanceInfo) {
        dispatch(() -> super.onBalance(balanceInfo));
    }

    @Override
    public void onLoginFailed(LoginFailedReason reason, String message) {
        dispatch(() -> super.onLoginFailed(reason, message));
    }

    @Override
    public void onLoginSuccessful() {
        // super::onLoginSuccessful is the same as a lambda calling super.onLoginSuccessful(); it
        // is bound to the superclass method, not to this override.
        dispatch(super::onLoginSuccessful);
    }

    @Override
    public void onConnectionLost(DisconnectionReason reason, String message) {
        dispatch(() -> super.onConnectionLost(reason, message));
    }

    @Override
    public void onConnectionRestored() {
        dispatch(super::onConnectionRestored);
    }

    @Override
    public void onSystemTextMessage(String text, SystemTextMessageType textMessageType) {
        dispatch(() -> super.onSystemTextMessage(text, textMessageType));
    }

    @Override
    public void onUserMessage(Object data) {
        dispatch(() -> super.onUserMessage(data));
    }

    /**
     * Forwards synchronously on the caller's thread. A message sent this way can reach listeners
     * before tasks that dispatch has queued but not yet run.
     */
    public final void passThroughUserMessage(Object data) {
        super.onUserMessage(data);
    }

    /**
     * Every event overridden above reaches downstream listeners only if the implementation runs
     * its task. A dropped task loses that event, and running the task inline makes this relay a
     * plain pass-through.
     */
    public abstract void dispatch(Runnable task);

}

/*
 * Declares a relay whose outgoing provider calls and incoming listener callbacks are each wrapped
 * before they reach the parent relay. Calls that return a value go through callWithProvider with
 * two forms of the same call: one through the superclass and one taking a Layer1ApiProvider. Void
 * calls use runSafely, which supplies a provider form that does nothing. Every listener callback
 * is handed to executeTask as a Runnable that calls the superclass method. The exceptionHandler
 * given at construction is also exposed as proxyHandler.
 */
package velox.bookmap;

import java.util.function.Function;
import java.util.function.Supplier;

import velox.api.layer1.Layer1ApiListener;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.data.BalanceInfo;
import velox.api.layer1.data.DisconnectionReason;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.LoginFailedReason;
import velox.api.layer1.data.MarketMode;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.data.SystemTextMessageType;
import velox.api.layer1.data.TradeInfo;

public abstract class ExceptionHandlingRelay extends TradingStrategyGuard implements Layer1ApiListener, Layer1ApiProvider {

    /**
     * Wraps any throwable in an unchecked exception; rethrow() later throws the stored cause
     * again.
     */
    public static class PackedException extends RuntimeException {

        private Throwable cause;

        public PackedException(Throwable cause) {
            super(cause);
            this.cause = cause;
        }

        /**
         * RuntimeExceptions and Errors are thrown as they are. A checked exception, or a null
         * cause, is wrapped in a new RuntimeException with that cause.
         */
        public void rethrow() {
            if (cause instanceof RuntimeException) {
                throw (RuntimeException)cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else {
                throw new RuntimeException("Failed to unpack exception", cause);
            }
        }
    }

    /**
     * Receives handled throwables. proxyHandler passes its Boolean result on unchanged.
     */
    protected final Function<Throwable, Boolean> exceptionHandler;
    protected final FallbackProxy.ExceptionHandler proxyHandler;

    public ExceptionHandlingRelay(Layer1ApiProvider provider, Function<Throwable, Boolean> exceptionHandler) {
        this(provider, true, exceptionHandler);
    }

    public ExceptionHandlingRelay(
            Layer1ApiProvider provider, boolean addAsListener, Function<Throwable, Boolean> exceptionHandler) {
        super(provider, addAsListener);
        this.exceptionHandler = exceptionHandler;
        // Adapts exceptionHandler to FallbackProxy.ExceptionHandler by dropping the method and
        // argument parameters and passing only the throwable.
        this.proxyHandler = (e, m, args) -> exceptionHandler.apply(e);
    }

    /**
     * Receives every listener callback below as a Runnable that calls the superclass method; how
     * and when it runs is up to the subclass.
     */
    protected abstract void executeTask(Runnable task);

    /**
     * Gets both forms of one call: supplier calls the superclass, and executor makes the same call
     * on a provider it is given.
     */
    protected abstract <T> T callWithProvider(Supplier<T> supplier, Function<Layer1ApiProvider, T> executor);

    /**
     * Adapts a void call to callWithProvider. The supplier runs the call and returns null, while
     * the provider form ignores its provider and returns null, so the void call exists only in the
     * superclass form.
     */
    protected void runSafely(Runnable runnable) {
        callWithProvider(() -> {
            runnable.run();
            return null;
        }, provider -> null);
    }

    @Override
    public void subscribe(SubscribeInfo subscribeInfo) {
        runSafely(() -> super.subscribe(subscribeInfo));
    }

    @Override
    public void unsubscribe(String alias) {
        runSafely(() -> super.unsubscribe(alias));
    }

    @Override
    public String formatPrice(String alias, double price) {
        // Value-returning calls give callWithProvider both the superclass call and the same call
        // made on a provider p.
        return callWithProvider(
                () -> super.formatPrice(alias, price),
                p -> p.formatPrice(alias, price));
    }

    @Override
    public void sendOrder(OrderSendParameters sendParameters) {
        runSafely(() -> super.sendOrder(sendParameters));
    }

    @Override
    public void updateOrder(OrderUpdateParameters orderUpdateParameters) {
        runSafely(() -> super.updateOrder(orderUpdateParameters));
    }

    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        return callWithProvider(
                () -> super.getSupportedFeatures(),
                p -> p.getSupportedFeatures());
    }

    @Override
    public void login(LoginData loginData) {
        runSafely(() -> super.login(loginData));
    }

    @Override
    public long getCurrentTime() {
        // The long result is unboxed from the Long returned by callWithProvider, so a null result
        // there throws NullPointerException here.
        return callWithProvider(
                () -> super.getCurrentTime(),
                p -> p.getCurrentTime());
    }

    @Override
    public String getSource() {
        return callWithProvider(
                () -> super.getSource(),
                p -> p.getSource());
    }

    @Override
    public Object sendUserMessage(Object request) {
        return callWithProvider(
                () -> super.sendUserMessage(request),
                p -> p.sendUserMessage(request));
    }

    @Override
    public void close() {
        // close goes through runSafely like the other void outgoing calls, so the same wrapping
        // applies when closing.
        runSafely(() -> super.close());
    }

    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        // Incoming callbacks are not run here. Each is deferred to executeTask, so the superclass
        // listener call happens only when the subclass runs the task.
        executeTask(() -> super.onInstrumentAdded(alias, instrumentInfo));
    }

    @Override
    public void onInstrumentRemoved(String alias) {
        executeTask(() -> super.onInstrumentRemoved(alias));
    }

    @Override
    public void onInstrumentNotFound(String symbol, String exchange, String type) {
        executeTask(() -> super.onInstrumentNotFound(symbol, exchange, type));
    }

    @Override
    public void onInstrumentAlreadySubscribed(String symbol, String exchange, String type) {
        executeTask(() -> super.onInstrumentAlreadySubscribed(symbol, exchange, type));
    }

    @Override
    public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
        executeTask(() -> super.onTrade(alias, price, size, tradeInfo));
    }

    @Override
    public void onDepth(String alias, boolean isBid, int price, int size) {
        executeTask(() -> super.onDepth(alias, isBid, price, size));
    }

    @Override
    public void onMboSend(String alias, String id, boolean isBid, int price, int size) {
        executeTask(() -> super.onMboSend(alias, id, isBid, price, size));
    }

    @Override
    public void onMboReplace(String alias, String id, int price, int size) {
        executeTask(() -> super.onMboReplace(alias, id, price, size));
    }

    @Override
    public void onMboCancel(String alias, String id) {
        executeTask(() -> super.onMboCancel(alias, id));
    }

    @Override
    public void onMarketMode(String alias, MarketMode marketMode) {
        executeTask(() -> super.onMarketMode(alias, marketMode));
    }

    @Override
    public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
        executeTask(() -> super.onOrderUpdated(orderInfoUpdate));
    }

    @Override
    public void onOrderExecuted(ExecutionInfo executionInfo) {
        executeTask(() -> super.onOrderExecuted(executionInfo));
    }

    @Override
    public void onStatus(StatusInfo statusInfo) {
        executeTask(() -> super.onStatus(statusInfo));
    }

    @Override
    public void onBalance(BalanceInfo balanceInfo) {
        executeTask(() -> super.onBalance(balanceInfo));
    }

    @Override
    public void onLoginFailed(LoginFailedReason reason, String info) {
        executeTask(() -> super.onLoginFailed(reason, info));
    }

    @Override
    public void onLoginSuccessful() {
        executeTask(() -> super.onLoginSuccessful());
    }

    @Override
    public void onConnectionLost(DisconnectionReason reason, String info) {
        executeTask(() -> super.onConnectionLost(reason, info));
    }

    @Override
    public void onConnectionRestored() {
        executeTask(() -> super.onConnectionRestored());
    }

    @Override
    public void onSystemTextMessage(String message, SystemTextMessageType type) {
        executeTask(() -> super.onSystemTextMessage(message, type));
    }

    @Override
    public void onUserMessage(Object data) {
        // User messages are dispatched like any other callback, through executeTask.
        executeTask(() -> super.onUserMessage(data));
    }
}

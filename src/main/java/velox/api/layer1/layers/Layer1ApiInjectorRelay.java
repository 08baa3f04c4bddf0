package velox.api.layer1.layers;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;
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

/**
 * Relay that can inject its own work into the stream of events going down to its listeners. Events and
 * injected runnables never overlap: a runnable injected while an event is delivered runs right after that
 * event (on the delivering thread), one injected while nothing is delivered runs at once.
 */
public class Layer1ApiInjectorRelay extends Layer1ApiRelay {

    private final ReentrantLock deliveryLock = new ReentrantLock();
    private final Queue<Runnable> injected = new ConcurrentLinkedQueue<>();

    public Layer1ApiInjectorRelay(Layer1ApiProvider provider) {
        super(provider);
    }

    public void inject(Runnable runnable) {
        injected.add(runnable);
        runInjected();
    }

    /** Like {@link #inject(Runnable)}, but an exception of the runnable is logged instead of thrown. */
    public void safeInject(Runnable runnable) {
        inject(() -> {
            try {
                runnable.run();
            } catch (RuntimeException e) {
                Log.error("Injected task failed", e);
            }
        });
    }

    private void deliver(Runnable event) {
        deliveryLock.lock();
        try {
            event.run();
        } finally {
            deliveryLock.unlock();
        }
        runInjected();
    }

    private void runInjected() {
        while (!injected.isEmpty() && !deliveryLock.isHeldByCurrentThread() && deliveryLock.tryLock()) {
            try {
                Runnable runnable;
                while ((runnable = injected.poll()) != null) {
                    runnable.run();
                }
            } finally {
                deliveryLock.unlock();
            }
        }
    }

    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        deliver(() -> super.onInstrumentAdded(alias, instrumentInfo));
    }

    @Override
    public void onInstrumentRemoved(String alias) {
        deliver(() -> super.onInstrumentRemoved(alias));
    }

    @Override
    public void onInstrumentNotFound(String symbol, String exchange, String type) {
        deliver(() -> super.onInstrumentNotFound(symbol, exchange, type));
    }

    @Override
    public void onInstrumentAlreadySubscribed(String symbol, String exchange, String type) {
        deliver(() -> super.onInstrumentAlreadySubscribed(symbol, exchange, type));
    }

    @Override
    public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
        deliver(() -> super.onTrade(alias, price, size, tradeInfo));
    }

    @Override
    public void onDepth(String alias, boolean isBid, int price, int size) {
        deliver(() -> super.onDepth(alias, isBid, price, size));
    }

    @Override
    public void onMarketMode(String alias, MarketMode marketMode) {
        deliver(() -> super.onMarketMode(alias, marketMode));
    }

    @Override
    public void onMboSend(String alias, String orderId, boolean isBid, int price, int size) {
        deliver(() -> super.onMboSend(alias, orderId, isBid, price, size));
    }

    @Override
    public void onMboReplace(String alias, String orderId, int price, int size) {
        deliver(() -> super.onMboReplace(alias, orderId, price, size));
    }

    @Override
    public void onMboCancel(String alias, String orderId) {
        deliver(() -> super.onMboCancel(alias, orderId));
    }

    @Override
    public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
        deliver(() -> super.onOrderUpdated(orderInfoUpdate));
    }

    @Override
    public void onOrderExecuted(ExecutionInfo executionInfo) {
        deliver(() -> super.onOrderExecuted(executionInfo));
    }

    @Override
    public void onStatus(StatusInfo statusInfo) {
        deliver(() -> super.onStatus(statusInfo));
    }

    @Override
    public void onBalance(BalanceInfo balanceInfo) {
        deliver(() -> super.onBalance(balanceInfo));
    }

    @Override
    public void onLoginFailed(LoginFailedReason reason, String message) {
        deliver(() -> super.onLoginFailed(reason, message));
    }

    @Override
    public void onLoginSuccessful() {
        deliver(() -> super.onLoginSuccessful());
    }

    @Override
    public void onConnectionLost(DisconnectionReason reason, String message) {
        deliver(() -> super.onConnectionLost(reason, message));
    }

    @Override
    public void onConnectionRestored() {
        deliver(() -> super.onConnectionRestored());
    }

    @Override
    public void onSystemTextMessage(String message, SystemTextMessageType type) {
        deliver(() -> super.onSystemTextMessage(message, type));
    }

    @Override
    public void onUserMessage(Object data) {
        deliver(() -> super.onUserMessage(data));
    }
}

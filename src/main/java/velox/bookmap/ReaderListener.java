package velox.bookmap;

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

/** A {@link DepthCallback} that ignores every record; implementors override what they read. */
public interface ReaderListener extends DepthCallback {
    @Override default void onLoginFailed(LoginFailedReason reason, String message) {}
    @Override default void onLoginSuccessful() {}
    @Override default void onConnectionLost(DisconnectionReason reason, String message) {}
    @Override default void onConnectionRestored() {}
    @Override default void onSystemTextMessage(String message, SystemTextMessageType type) {}
    @Override default void onUserMessage(Object data) {}
    @Override default void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {}
    @Override default void onDepth(String alias, boolean isBid, int price, int size) {}
    @Override default void onMarketMode(String alias, MarketMode marketMode) {}
    @Override default void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {}
    @Override default void onInstrumentRemoved(String alias) {}
    @Override default void onInstrumentNotFound(String symbol, String exchange, String type) {}
    @Override default void onInstrumentAlreadySubscribed(String symbol, String exchange, String type) {}
    @Override default void onMboSend(String alias, String orderId, boolean isBid, int price, int size) {}
    @Override default void onMboReplace(String alias, String orderId, int price, int size) {}
    @Override default void onMboCancel(String alias, String orderId) {}
    @Override default void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {}
    @Override default void onOrderExecuted(ExecutionInfo executionInfo) {}
    @Override default void onStatus(StatusInfo statusInfo) {}
    @Override default void onBalance(BalanceInfo balanceInfo) {}
    @Override default void onReset() {}
    @Override default void onTextEvent(String event) {}
    @Override default void onUserBytes(String systemName, byte[] data) {}
}

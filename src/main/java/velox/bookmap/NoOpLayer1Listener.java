/*
 * Combines Layer1ApiListener and DataApiListener and gives each callback declared here an empty
 * default body. An implementor overrides only the events it cares about, and every other event is
 * dropped without any effect.
 */
package velox.bookmap;

import velox.api.layer1.Layer1ApiListener;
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

// No-op default implementations of all listener callbacks
public interface NoOpLayer1Listener extends Layer1ApiListener, DataApiListener {
@Override default void onClosed() {}
@Override default void onRawData(String symbol, byte[] data) {}
@Override default void onSymbolMessage(String symbol) {}
/**
 * Instrument lifecycle events are ignored by default, including failed or repeated subscriptions.
 */
@Override default void onInstrumentAdded(String alias, InstrumentInfo ii) {}
@Override default void onInstrumentRemoved(String alias) {}
@Override default void onInstrumentNotFound(String s1, String s2, String s3) {}
@Override default void onInstrumentAlreadySubscribed(String s1, String s2, String s3) {}
/**
 * Login and connection events do nothing unless overridden, so no other code reacts to a failed
 * login or a lost connection.
 */
@Override default void onLoginFailed(LoginFailedReason reason, String description) {}
@Override default void onLoginSuccessful() {}
@Override default void onConnectionLost(DisconnectionReason reason, String description) {}
@Override default void onConnectionRestored() {}
@Override default void onSystemTextMessage(String s, SystemTextMessageType type) {}
@Override default void onUserMessage(Object data) {}
/**
 * Market data arguments are discarded; an implementor that needs trades, depth or order-level
 * updates must override these methods.
 */
@Override default void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {}
@Override default void onDepth(String alias, boolean isBid, int price, int size) {}
@Override default void onMboSend(String alias, String id, boolean isBid, int price, int size) {}
@Override default void onMboReplace(String alias, String id, int price, int size) {}
@Override default void onMboCancel(String alias, String id) {}
@Override default void onMarketMode(String alias, MarketMode marketMode) {}
/**
 * Order, execution, status and balance updates are dropped by default.
 */
@Override default void onOrderUpdated(OrderInfoUpdate orderInfo) {}
@Override default void onOrderExecuted(ExecutionInfo executionInfo) {}
@Override default void onStatus(StatusInfo status) {}
@Override default void onBalance(BalanceInfo balanceInfo) {}
}

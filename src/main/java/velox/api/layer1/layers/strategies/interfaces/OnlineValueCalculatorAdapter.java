package velox.api.layer1.layers.strategies.interfaces;

import velox.api.layer1.activation.Layer1ApiPublic;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.TradeInfo;

/** Receives live data for an indicator; each method does nothing unless overridden. */
@Layer1ApiPublic
public interface OnlineValueCalculatorAdapter {
    default void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {}

    default void onDepth(String alias, boolean isBid, int price, int size) {}

    default void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {}

    default void onOrderExecuted(ExecutionInfo executionInfo) {}

    default void onUserMessage(Object data) {}

    default void onIntervalWidth(long intervalWidth) {}

    default void onLeftTimeChanged(long leftTime) {}

    default void onRealTimeDataStart() {}
}

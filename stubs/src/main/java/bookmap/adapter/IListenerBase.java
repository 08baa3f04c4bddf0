// Stand-in for the .NET-bridge proxy bookmap.adapter.IListenerBase: the callbacks ProviderBridgeBase implements.
package bookmap.adapter;

public interface IListenerBase {
    void on_warn(String warning, boolean critical);

    void on_aux(String message);

    void OnInstumentResolutionCompleted(InstrumentResolutionResponse response);

    void on_depth_incr(String alias, boolean isBid, int[] prices, int[] sizes);

    void on_snapshot(String alias, double bidPrice, int bidSize, double askPrice, int askSize);

    void on_trade(String alias, double price, int size, int aggressor, int marketCenter, String conditions);

    void on_status(String alias, double price, int size, String statusText, int statusCode, int bidSize,
            int askSize);

    void onOrderUpdated(String alias, String orderId, String clientId, boolean isBuy, String orderType,
            double limitPrice, double stopPrice, boolean stopTriggered, long modificationTime, int unfilled,
            int filled, double averageFillPrice, String status, String orderDuration);

    void onOrderExecuted(int size, double price, String orderId, long executionTime, String executionId);

    void on_order_updated(String alias, String orderId, int avgPrice, int filled, int withSL, int remaining,
            double executedQty, String orderDuration, String status);

    void on_order_submitted(String alias, String orderId, boolean isBuy, int avgPrice, int filled, double price,
            String orderType, String filledQty);

    void on_order_filled(String alias, String orderId, int withSL, int summ, int pos);

    void on_order_rejected(String alias, String orderId, boolean isBuy, double unfilledQty, int code);

    void on_order_deleted(String alias, String orderId, int deletedSize, int filledSize, int remainingSize);

    void on_execution(String alias, String orderId, String executionId, int size, double price, boolean isBuy);
}

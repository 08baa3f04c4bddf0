// Stand-in for the .NET-bridge proxy bookmap.adapter.nt.INtListener: the callbacks NinjaTraderProvider implements.
package bookmap.adapter.nt;

import bookmap.adapter.IListenerBase;

public interface INtListener extends IListenerBase {
    void add_listener(INtProvider provider);

    void remove_instrument(String alias, String unused);

    void on_data(String alias, boolean isBid, double price, long size);

    void on_depth_data(String alias, int side, String marketMaker, int row, int operation, double price,
            long size);

    void OnYesterdayBar(String alias, double open, double high, double low, double close);

    void on_execution(String alias, String orderId, String executionId, boolean isFilled, double filledPrice,
            int filledQty);

    void on_new_order(String alias, String orderId, String orderType, boolean isBuy, double stopPrice,
            double limitPrice, int remainingQty);

    void on_order_cancelled(String alias, String orderId);

    void on_order_updated(String alias, String orderId, double stopPrice, double limitPrice, int remainingQty);

    int select_account(String[] accounts);
}

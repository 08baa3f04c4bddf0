/*
 * Declares the callbacks an event source invokes to push account balances, order executions,
 * updates and rejections, market status, depth increments, trades, warnings, instrument
 * definitions, raw text and connection changes to one listener. Every method except getIndex
 * returns void, so data flows only from the caller to the implementer, apart from that one lookup.
 */
package velox.bookmap;

public interface ApiEventListener {

    void onBalance(double balance, double equity, double total_pnl, double today_pnl, double total_margin, String account, double floatingPL);

    void onOrderExecuted(int size, double price, String orderId, long executionId, String orderAlias);

    void onOrderUpdated(String orderId, String alias, String parentOrderId, boolean isBuy, String orderType, double limitPrice, double stopPrice, boolean until_cancel, long date_time, int size, int remainingSize, double averageFillPrice, String status, String status_notes);

    void onRawData(String data);

    void onStatus(String alias, double last, double net_chg, String symbol, int bid, double bid_size, int ask, int ask_size, int status);

    void on_aux(String s);

    void on_depth_incr(String alias, boolean is_bid, int[] prices, int[] sizes);

    void on_order_rejected(String what, String orderId, boolean isBuy, double price, int remainingSize);

    void on_status(String alias, double price, int status, String fut_instrument, int low, int open, int high);

    void on_trade(String alias, double price, int size, int side, int conditions, String exch);

    void on_warn(String err_str, boolean is_hard_warn);

    /**
     * The last three parameters use boxed types, so unlike the primitive parameters elsewhere they
     * can arrive as null.
     */
    void onInstrument(String alias, String symbol, String assetClass, String exchange, String id, String parent, String description, Double rate, Double rate2, Boolean mytrades);

    int getIndex(String alias);

    void onConnect();

    void onDisconnect();

    void onProviderEvent(YesterdayBar instrumentBar);
  
}

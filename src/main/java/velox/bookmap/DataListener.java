/*
 * Receiver for account balance, order, market-depth, trade, instrument, marker and key/value
 * updates, each delivered as plain Java values rather than message objects. Every callback returns
 * nothing except onLookup, which hands an int back to its caller, so it is the only method through
 * which an implementation answers.
 */
package velox.bookmap;

public interface DataListener {
    void onBalance(double balance, double pl, double realizedPl, double unrealizedPl, double commission, String baseCurrency, double usdValue);

    /**
     * Price arrives as an int while size is a double, a split that onQuote, on_trade and on_status
     * share.
     */
    void onOrderExecuted(int price, double size, String orderId, long time, String status);

    void onOrderUpdated(String orderId, String status, String symbol, boolean isBid, String type, double size,
                        double sizeNotFilled, boolean ifWorking, long time, int price, int price2, double stopPrice,
                        String text, String accountId);

    void onRawData(String data);

    void onStatus(String serialExecutionIDFromYou, double lastQty, double lastQty2, String custodies, int serialResetNum,
                  double contAmtYou, int truncEchoNeed, int execID, int pendingOrderNum);

    void on_aux(String message);

    /**
     * One call carries changes for a single symbol and side as two int arrays; the signature
     * itself does not make their lengths match.
     */
    void on_depth_incr(String symbol, boolean isBid, int[] prices, int[] sizeIncrements);

    void on_order_rejected(String symbol, String id, boolean isBuy, double stopPrice, int type);

    void on_status(String symbol, double orderSize, int orderPrice, String orderID, int sidePrice, int statusHigh,
                   int statusLow);

    void on_trade(String symbol, double size, int sidePrice, int orderPrice, int counterPrice, String orderId);

    void on_warn(String message, boolean isError);

    /**
     * Tick size, commission and the limit-trade flag are boxed types, so unlike the other
     * arguments they can be passed as null.
     */
    void onInstrumentData(String symbol, String swidth, String shigh, String qid, String pid, String name, String price,
                          String position, Double tickSize, Double commission, Boolean useOnLimitTrade);

    void onMarker(Marker marker);

    void onQuote(String serialExecutionIDFromYou, String opponentId, double sizeIncrements, int price);

    void onPair(String key, String info);

    void onPairRemoved(String key, String info);

    void onLevel(String key, String value, boolean append, double offset, int level);

    void onLevelExtended(String key, String value, double level, int value2, int value3);

    int onLookup(String key);
}

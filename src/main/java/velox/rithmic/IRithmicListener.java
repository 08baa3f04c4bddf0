/*
 * Declares the callbacks a client implements to receive session, account, order, position and
 * market data events; an instance is passed with the login details to the native construct method
 * of RithmicProvider. Most methods are void notifications that carry plain strings and numbers,
 * and selectAccount is the only one whose result goes back to its caller. Several events carry the
 * same kind of fact with different types, so an implementer must convert per method rather than
 * assume one representation.
 */
package velox.rithmic;

public interface IRithmicListener {
    void onLoginFailed();

    void onEngineCreationFailed(int code, String message);

    void onLoginSuccess();

    void onConnectionLost();

    void onConnectionRestored();

    void onForcedLogout();

    void onAdminAlert(String message);

    void onNotify(String message);

    /**
     * Returns an int in reply to the array of account names passed in; every other callback
     * returns nothing.
     */
    int selectAccount(String[] snames);

    void onAccountSelected(String symbol, String name, String fcmId);

    void onPnlUpdate(long timestamp, String accountName, String sSymbol, int buySellSize,
                     double openPL, double closedPL, double openPLPS, String tradeCurrency,
                     String exchange, double lastTradePrice, double totalVolume);

    /**
     * Order state arrives as flat parameters; openCloseIndicator is a String here but an int in
     * onFillReport.
     */
    void onLineUpdate(boolean type, String sSourceSsboe, String sUserType, String sSymbol,
                            double price, String finalFillStatus, double totalQuantity, double totalFillSize,
                      String sExchange, long orderInsertTimestamp,
                            String openCloseIndicator, int dataType, int orderRecordType,
                            String sReportText, String sUserTag, String sFillCount,
                            String sExchangeOrderId, String sClientId, String clientAccountId) ;

    void onFillReport(boolean isFillReport, int dataType, String fcmId,
                      String sUserType, double price, double quantityFilled, double totalQuantity,
                      String sSymbol, String sExchange, long orderInsertTimestamp,
                      String fillStatus, int openCloseIndicator, int orderRecordType,
                      String orderTag, String fillCount, String exchangeOrderId, String recipient,
                      String clientAccountId);

    void addInstrument(String sSymbol, String sExchange, double pricePerTick, double dollarsPerPoint,
                       String instrumentName);

    void instrumentNotFound(String sSymbol, String sExchange);

    /**
     * Price arrives as a long here, unlike the double prices in onDepthDataByOrder and onTrade.
     */
    void onDepthData(String sSymbol, String sExchange, boolean isBidSide, double btQuoteSize,
                     long btPrice, boolean isClear, long nQuoteAgeMsecs);

    void onDepthDataByOrder(String sSymbol, String sExchange, boolean isBidSide, String sBasketId,
                                  boolean isFill, double btQuoteSize, double btPrice, int nPriority,
                            String sQueuePosType, long nQuoteAgeMsecs);

    void onDepthDataByOrderImageStart(String sSymbol, String sExchange);

    void onDepthDataByOrderImageEnd(String sSymbol, String sExchange);

    void onMarketMode(String sSymbol, String sExchange, String status);

    void onTrade(String sSymbol, String sExchange, double btTradePrice, int btTradeSize,
                 String sAggressor, long tradetime, String tradeId, String sourceSsboe);

    /**
     * Delivers a batch of trades as separate arrays of timestamps, prices, sizes and directions
     * instead of one onTrade call per trade.
     */
    void onHistoricalTrades(String symbol, String exchange, long[] timestamps, double[] prices, int[] sizes, int[] directions);

    void onYesterdayBar(String symbol, String exchange, double high, double low, double open, double close);

    void onNewOrder(String symbolId, String sSymbol, String sExchange, boolean isBuy, double btPrice, int buySellSize);

    void onOrderRejected(String orderId, String sSymbol, boolean isBuy, double btPrice, int buySellSize, String exchangeOrderId);

    void onOrderFailure(String orderId, String sSymbol, boolean isBuy, double btPrice, String exchangeOrderId);

    void onOrderUpdated(String orderId, String sSymbol, String sExchange, double btPrice, int buySellSize, int nPriority);

    void onOrderCancelled(String orderId, String sSymbol, String sExchange);

    void onExecution(String orderId, String sSymbol, String sExchange, String execID, boolean isPartial, double btPrice, int buySellSize);

    /**
     * cumQty is a double while leavesQty is an int, so quantities from this callback need care
     * when combined.
     */
    void onStatus(String orderId, String sSymbol, String sExchange, double avgPrice, double cumQty, int leavesQty, double pnl, int ordStatus);

}

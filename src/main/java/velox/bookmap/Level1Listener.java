/*
 * Callbacks for level-one data: summary lines, raw responses, best quote levels with their decimal
 * count, trades, and notices of server connection and disconnection.
 */
package velox.bookmap;

public interface Level1Listener extends ConnectionListener {

   void onSummary(String instrument, String summaryType, String summaryLine);

   void onResponse(String response);

   void onQuoteLevel(String symbol, boolean isBid, double price, long size, int decimals);

   void onTradeUpdate(String symbol, double price, long tradeSize, boolean isBuy, String exchangeId);

   void onServerConnected();

   void onServerDisconnected();
}

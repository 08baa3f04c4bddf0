/*
 * Callbacks for parsed level 1 data: fundamentals, notices, best bid or ask with its decimal
 * count, trades, and server status.
 */
package velox.bookmap;

public interface Level1Handler extends ConnectionHandler {
    void onFundamental(String symbol, String securityName, String exchange);

    void onNotice(String message);

    void onLevel(String symbol, boolean isBid, double price, long size, int pips);

    void onTick(String symbol, double price, long size, boolean aggressorSide, String tagId);

    void onConnected();

    void onDisconnected();
}

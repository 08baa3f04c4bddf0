/*
 * Receives one side of a depth line with price decimals and level index.
 */
package velox.bookmap;

interface Level2Handler extends ConnectionHandler {
    void onDepthUpdate(String symbol, boolean isBid, double price, int pips, long size, int levelIndex, boolean isLastUpdateInSnapshot);
}

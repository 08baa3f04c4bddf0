/*
 * Package-private callback that receives one depth level per mmid slot, with a flag marking the
 * end of a batch.
 */
package velox.bookmap;

interface Level2Listener extends ConnectionListener {

   void onDepthLevel(String symbol, boolean isBid, double price, int decimals, long size, int mmid, boolean isEnd);

}

/*
 * Callbacks for quote snapshots, for symbols being added and removed, and for a ready signal.
 */
package velox.bookmap;

public interface SnapshotListener {
   void onQuote(Quote2 quote);

   void onSymbolAdded(String symbol);

   void onSymbolRemoved(String symbol);

   void onReady();
}

/*
 * Callback through which an updated OrderBook2 is delivered.
 */
package velox.bookmap;

public interface UpdateListener {
    public void onUpdate(OrderBook2 orderBooks);
}

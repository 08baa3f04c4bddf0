/*
 * Callback contract for order events, each carrying the instrument instance id and the originating
 * request.
 */
package velox.bookmap;

public interface OrderEventHandler {
    public void onAdded(long instanceId, boolean isBid, long price, long size, OrderRequest order);
    public void onChanged(long instanceId, long  oldPrice, long price, long size, OrderRequest order);
    public void onRemoved(long instanceId, long size, OrderRequest order);
}

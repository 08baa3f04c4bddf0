/*
 * Single callback that receives an order book to handle.
 */
package velox.bookmap;

public interface MessageHandler2
{
    void handle(final OrderBook2 orderBook);
}

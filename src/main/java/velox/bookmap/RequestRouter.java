/*
 * Routes order actions and subscription calls to per-client OrderRouter objects kept in a map.
 * Every operation, including creating the map, runs as a task on one single-thread executor. Tasks
 * therefore run in submission order, and the map is touched only from that thread, without
 * locking. Each public method returns once its task is queued, not when it has run.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RequestRouter implements OrderGateway
{
    private final ExecutorService executor;
    private Map<Long, OrderRouter> handlers;
    
    public RequestRouter() {
        this.executor = Executors.newSingleThreadExecutor();
        // Creating the map as the first queued task means it exists before any later task reads
        // it.
        this.executor.execute(() -> this.handlers = new HashMap<Long, OrderRouter>());
    }
    
    @Override
    public final void placeOrder(final long id, final boolean isBuy, final long price, final long size, final OrderKey orderKey) {
        this.executor.execute(() -> {
            // Broadcast requests go to every registered handler
            if (orderKey.book.broadcast) {
                final Iterator<OrderRouter> iterator = this.handlers.values().iterator();
                while (iterator.hasNext()) {
                    iterator.next().placeOrder(id, isBuy, price, size, orderKey);
                }
            }
            else {
                this.handlers.get(orderKey.getClientId()).placeOrder(id, isBuy, price, size, orderKey);
            }
        });
    }
    
    @Override
    public final void moveOrder(final long id, final long fromPrice, final long toPrice, final long size, final OrderKey orderKey) {
        this.executor.execute(() -> {
            if (orderKey.book.broadcast) {
                final Iterator<OrderRouter> iterator = this.handlers.values().iterator();
                while (iterator.hasNext()) {
                    iterator.next().moveOrder(id, fromPrice, toPrice, size, orderKey);
                }
            }
            else {
                this.handlers.get(orderKey.getClientId()).moveOrder(id, fromPrice, toPrice, size, orderKey);
            }
        });
    }
    
    @Override
    public final void cancelOrder(final long id, final long price, final OrderKey orderKey) {
        this.executor.execute(() -> {
            if (orderKey.book.broadcast) {
                final Iterator<OrderRouter> iterator = this.handlers.values().iterator();
                while (iterator.hasNext()) {
                    iterator.next().cancelOrder(id, price, orderKey);
                }
            }
            else {
                this.handlers.get(orderKey.getClientId()).cancelOrder(id, price, orderKey);
            }
        });
    }
    
    public final void register(final long clientId, final OrderGateway gateway, final MessageHandler2 messageHandler2) {
        // Registering an id that is already present replaces its router.
        this.executor.execute(() -> this.handlers.put(clientId, new OrderRouter(gateway, messageHandler2, clientId)));
    }
    
    public final void unregister(final long clientId) {
        this.executor.execute(() -> this.handlers.remove(clientId));
    }
    
    public final void deliver(final long clientId, final OrderBook2 orderBook2) {
        // Hands the book to the client's router through subscribe; the client must be registered
        // by an earlier call.
        this.executor.execute(() -> this.handlers.get(clientId).subscribe(orderBook2));
    }
    
    public final void dispatchId(final long clientId, final long id) {
        // Passes the id to the client's router through unsubscribe.
        this.executor.execute(() -> this.handlers.get(clientId).unsubscribe(id));
    }
}

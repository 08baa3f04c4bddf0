/*
 * Routes order events, book updates and cancels to per-client SerialOrderListener objects. Every
 * operation, including creating the handlers map, runs as a task on one single-thread executor, so
 * the map is only touched from that thread and tasks run in the order they were submitted. Order
 * events whose request context succeeded go to every registered listener. Other order events go
 * only to the listener of the order's client. register and unregister add and drop listeners by
 * id, and dispatchUpdate and dispatchCancel each target one listener.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorRouter implements OrderEventHandler {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Assigned inside an executor task rather than at declaration; every later task runs after it
     * on the same thread, so each one sees the map.
     */
    private Map<Long, SerialOrderListener> handlers;


    public ExecutorRouter() {
        executor.execute(() -> {
            handlers = new HashMap<Long, SerialOrderListener>();
        });
    }

    @Override
    public void onAdded(long instanceId, boolean isBid, long price, long size, OrderRequest order) {
        executor.execute(() -> {
            // A succeeded request is broadcast to all listeners, including those of other clients.
            if (order.getContext().succeeded) {
                for(SerialOrderListener l:handlers.values()) {
                    l.onAdded(instanceId, isBid, price, size, order);
                }
            } else {
                // The lookup key is the order's client id, so the sender must have been registered
                // with that id as its instanceId.
                handlers.get(order.getClientId()).onAdded(instanceId, isBid, price, size, order);
            }
        });
    }

    @Override
    public void onChanged(long instanceId, long oldPrice, long price, long size, OrderRequest order) {
        executor.execute(() -> {
            if (order.getContext().succeeded) {
                for(SerialOrderListener l:handlers.values()) {
                    l.onChanged(instanceId, oldPrice, price, size, order);
                }
            } else {
                handlers.get(order.getClientId()).onChanged(instanceId, oldPrice, price, size, order);
            }
        });
    }

    @Override
    public void onRemoved(long instanceId, long size, OrderRequest order) {
        executor.execute(() -> {
            if (order.getContext().succeeded) {
                for(SerialOrderListener l:handlers.values()) {
                    l.onRemoved(instanceId, size, order);
                }
            } else {
                handlers.get(order.getClientId()).onRemoved(instanceId, size, order);
            }
        });
    }

    /**
     * Wraps both handlers and the id in one SerialOrderListener; a repeated id keeps the listener
     * that is already there.
     */
    public void register(long instanceId, OrderEventHandler orderEventHandler, UpdateListener orderBookHandler) {
        executor.execute(() -> {
            // every instrument's processor registers the same client: keep the first listener, it holds the books
            handlers.computeIfAbsent(instanceId, id -> new SerialOrderListener(orderEventHandler, orderBookHandler, id));
        });
    }

    public void unregister(long instanceId) {
        executor.execute(() -> {
            handlers.remove(instanceId);
        });
    }

    /**
     * Hands the book to that one listener's onBookUpdate, queued behind any events already
     * submitted.
     */
    public void dispatchUpdate(long instanceId, OrderBook2 books2) {
        executor.execute(() -> {
            handlers.get(instanceId).onBookUpdate(books2);
        });
    }

    /**
     * Removes the order from that listener's active orders, in submission order with the other
     * tasks.
     */
    public void dispatchCancel(long instanceId, long orderId) {
        executor.execute(() -> {
            handlers.get(instanceId).removeActiveOrder(orderId);
        });
    }
}

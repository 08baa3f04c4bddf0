/*
 * Set of orders keyed by order id that keeps insertion order. Adding rejects a null or duplicate
 * id, and removing rejects an id that isn't present.
 */
package velox.bookmap;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Objects;

import velox.api.layer1.layers.utils.mbo.Order;

public class OrderSet {

    private final LinkedHashMap<String, Order> orders = new LinkedHashMap<>();

    /**
     * Returns the map's live values view, in insertion order, not a copy.
     */
    public Collection<Order> getOrders() {
        return orders.values();
    }

    public void addOrder(Order order) {
        String orderId = order.getOrderId();
        Objects.requireNonNull(orderId, "Order id can not be null");
        // put returns the previous entry, so a non-null result means the id was already present.
        if (orders.put(orderId, order) != null) {
            throw new IllegalArgumentException("Order with id " + orderId + " already exists");
        }
    }

    public void removeOrder(Order order) {
        String orderId = order.getOrderId();
        // A null result means no entry had that id, including a null id.
        if (orders.remove(orderId) == null) {
            throw new IllegalArgumentException("Order with id " + orderId + " not found");
        }
    }

    public boolean isEmpty() {
        return orders.isEmpty();
    }

}

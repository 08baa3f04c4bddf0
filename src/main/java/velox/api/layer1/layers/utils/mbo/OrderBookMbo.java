package velox.api.layer1.layers.utils.mbo;

import java.util.HashMap;
import java.util.Map;

/**
 * Market-by-order book: orders by id. Sending a known id, or replacing/cancelling an unknown one, throws.
 */
public class OrderBookMbo {

    private final Map<String, Order> orders = new HashMap<>();

    public void send(String orderId, boolean isBid, int price, int size) {
        if (orders.containsKey(orderId)) {
            throw new IllegalStateException("Order already exists, id=" + orderId);
        }
        orders.put(orderId, new Order(orderId, isBid, price, size));
    }

    public void replace(String orderId, int price, int size) {
        Order old = getExisting(orderId);
        orders.put(orderId, new Order(orderId, old.isBid(), price, size));
    }

    public void cancel(String orderId) {
        getExisting(orderId);
        orders.remove(orderId);
    }

    public Order getOrder(String orderId) {
        return orders.get(orderId);
    }

    private Order getExisting(String orderId) {
        Order order = orders.get(orderId);
        if (order == null) {
            throw new IllegalStateException("Unknown order, id=" + orderId);
        }
        return order;
    }
}

package velox.api.layer1.layers.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Orders by id (any id object: String, Long...) with their sizes summed per price level in an {@link OrderBook}.
 * Methods return the new size of the price level they changed.
 */
public class OrderByOrderBook {

    public static class Order {
        public final boolean isBid;
        public final int price;
        public final long size;

        public Order(boolean isBid, int price, long size) {
            this.isBid = isBid;
            this.price = price;
            this.size = size;
        }
    }

    public static class OrderUpdateResult {
        /** price before the update and the new size of that level */
        public final int fromPrice;
        public final long fromSize;
        /** new size of the level at the new price */
        public final long toSize;

        public OrderUpdateResult(int fromPrice, long fromSize, long toSize) {
            this.fromPrice = fromPrice;
            this.fromSize = fromSize;
            this.toSize = toSize;
        }
    }

    private final Map<Object, Order> orders = new HashMap<>();
    private final OrderBook orderBook = new OrderBook();

    public long addOrder(Object orderId, boolean isBid, int price, long size) {
        orders.put(orderId, new Order(isBid, price, size));
        return changeLevel(isBid, price, size);
    }

    public OrderUpdateResult updateOrder(Object orderId, int price, long size) {
        Order old = getExisting(orderId);
        orders.put(orderId, new Order(old.isBid, price, size));
        long fromSize = changeLevel(old.isBid, old.price, -old.size);
        long toSize = changeLevel(old.isBid, price, size);
        if (price == old.price) {
            fromSize = toSize;
        }
        return new OrderUpdateResult(old.price, fromSize, toSize);
    }

    public long removeOrder(Object orderId) {
        Order old = getExisting(orderId);
        orders.remove(orderId);
        return changeLevel(old.isBid, old.price, -old.size);
    }

    public boolean hasOrder(Object orderId) {
        return orders.containsKey(orderId);
    }

    public Order getOrder(Object orderId) {
        return orders.get(orderId);
    }

    public int getLastPriceOfOrder(Object orderId) {
        return getExisting(orderId).price;
    }

    public OrderBook getOrderBook() {
        return orderBook;
    }

    private Order getExisting(Object orderId) {
        Order order = orders.get(orderId);
        if (order == null) {
            throw new IllegalStateException("Unknown order, id=" + orderId);
        }
        return order;
    }

    private long changeLevel(boolean isBid, int price, long delta) {
        long size = orderBook.getSizeFor(isBid, price, 0) + delta;
        orderBook.onUpdate(isBid, price, size);
        return size;
    }
}

package velox.api.layer1.layers.utils.mbo;

/** One order of a market-by-order book. */
public class Order {
    private final String orderId;
    private final boolean isBid;
    private final int price;
    private final int size;

    public Order(String orderId, boolean isBid, int price, int size) {
        this.orderId = orderId;
        this.isBid = isBid;
        this.price = price;
        this.size = size;
    }

    public String getOrderId() {
        return orderId;
    }

    public boolean isBid() {
        return isBid;
    }

    public int getPrice() {
        return price;
    }

    public int getSize() {
        return size;
    }
}

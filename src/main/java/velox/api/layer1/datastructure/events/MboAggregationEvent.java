package velox.api.layer1.datastructure.events;

import java.util.LinkedHashMap;
import java.util.Map;

/** MBO updates of an interval: orders sent in it, and price/size updates of older orders. */
public class MboAggregationEvent {

    public static class Order {
        public final boolean isBid;
        public final int price;
        public final int size;

        public Order(boolean isBid, int price, int size) {
            this.isBid = isBid;
            this.price = price;
            this.size = size;
        }
    }

    /** New price and size of an order; size 0 means the order was removed. */
    public static class PriceSizeUpdate {
        public static final PriceSizeUpdate REMOVAL = new PriceSizeUpdate(0, 0);

        public final int price;
        public final int size;

        public PriceSizeUpdate(int price, int size) {
            this.price = price;
            this.size = size;
        }
    }

    public final long time;
    public final Map<String, Order> newOrders = new LinkedHashMap<>();
    public final Map<String, PriceSizeUpdate> updates = new LinkedHashMap<>();

    public MboAggregationEvent(long time) {
        this.time = time;
    }
}

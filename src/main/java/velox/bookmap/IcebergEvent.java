/*
 * Records an iceberg report at a given time with a side, a price and a size; unlike DepthEvent,
 * the price here is a double, not an integer level.
 */
package velox.bookmap;

import velox.api.layer1.datastructure.events.Event;

public class IcebergEvent extends Event {

    public final boolean isBid;
    public final double price;
    public final int size;
    
    public IcebergEvent(long time, boolean isBid, double price, int size) {
        super(time, EventType.ICEBERG);
        this.isBid = isBid;
        this.price = price;
        this.size = size;
    }

    @Override
    public String toString() {
        return "IcebergEvent [isBid=" + isBid + ", price=" + price + ", size=" + size + "]";
    }
    

}

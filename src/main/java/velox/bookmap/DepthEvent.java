/*
 * Records one order book depth update at a given time: the side, an integer price level and a
 * size, written out by the serializer named in the annotation.
 */
package velox.bookmap;

import velox.api.layer1.datastructure.events.Event;
import velox.api.layer1.datastructure.treestruct.serializers.CustomSerializerClass;
import velox.api.layer1.datastructure.treestruct.serializers.DepthEventSerializer;

@CustomSerializerClass(value = DepthEventSerializer.class)
public class DepthEvent extends Event {

    public final boolean isBid;
    public final int price;
    public final int size;
    
    public DepthEvent(long time, boolean isBid, int price, int size) {
        super(time, EventType.DEPTH);
        this.isBid = isBid;
        this.price = price;
        this.size = size;
    }
    
    @Override
    public String toString() {
        // The side is appended with no space, so time 5, price 100 and size 3 on the bid side give
        // "t: 5 price: 100 size: 3bid".
        return "t: " + time + " price: " + price + " size: " + size + (isBid ? "bid" : "ask");
    }

}

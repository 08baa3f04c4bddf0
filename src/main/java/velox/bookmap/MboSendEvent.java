/*
 * Market-by-order event placing a new order with side, integer price and size. MboAggregator
 * records it as a new order in the window, and later cancels or replaces with the same id edit
 * that entry.
 */
package velox.bookmap;

import velox.api.layer1.datastructure.treestruct.serializers.CustomSerializerClass;
import velox.api.layer1.datastructure.treestruct.serializers.MboSendEventSerializer;

@CustomSerializerClass(a = MboSendEventSerializer.class)
public class MboSendEvent extends MboOrderEvent {

	public final boolean isBid;
	public final int price;
	public final int size;
	
	public MboSendEvent(long time, String orderId, boolean isBid, int price, int size) {
		super(time, EventType.MBO_SEND, orderId);
		this.isBid = isBid;
		this.price = price;
		this.size = size;
	}

	@Override
	public String toString() {
		return "MboSendEvent [time=" + time + ", orderId=" + orderId + ", isBid=" + isBid + ", price=" + price + ", size=" + size + "]";
	}
	
	

}

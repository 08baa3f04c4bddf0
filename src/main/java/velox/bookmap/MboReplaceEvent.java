/*
 * Market-by-order event giving an existing order a new integer price and size. It carries no side,
 * so MboAggregator keeps the side from the order's earlier send when both fall in one window.
 */
package velox.bookmap;

import velox.api.layer1.datastructure.treestruct.serializers.CustomSerializerClass;
import velox.api.layer1.datastructure.treestruct.serializers.MboReplaceEventSerializer;

@CustomSerializerClass(a = MboReplaceEventSerializer.class)
public class MboReplaceEvent extends MboOrderEvent {

	/**
	 * Price is an int here, while TradeEvent holds a double price.
	 */
	public final int price;
	public final int size;
	
	public MboReplaceEvent(long time, String orderId, int price, int size) {
		super(time, EventType.MBO_REPLACE, orderId);
		this.price = price;
		this.size = size;
	}

	@Override
	public String toString() {
		return "MboReplaceEvent [time=" + time + ", orderId=" + orderId + ", price=" + price + ", size=" + size + "]";
	}

}

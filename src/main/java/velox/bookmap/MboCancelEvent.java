/*
 * Market-by-order event saying the order with the given id was cancelled at the given time; it
 * carries no price or size and is written by the serializer named in its annotation.
 */
package velox.bookmap;

import velox.api.layer1.datastructure.treestruct.serializers.CustomSerializerClass;
import velox.api.layer1.datastructure.treestruct.serializers.MboCancelEventSerializer;

@CustomSerializerClass(a = MboCancelEventSerializer.class)
public class MboCancelEvent extends MboOrderEvent {

	public MboCancelEvent(long time, String orderId) {
		super(time, EventType.MBO_CANCEL, orderId);
	}

	@Override
	public String toString() {
		return "MboCancelEvent [time=" + time + ", orderId=" + orderId
				+ "]";
	}
	
	

}

/*
 * Immutable trade print holding its time, aggressor side, price and size, start and end flags, and
 * the ids of the aggressive and passive orders. It is written by the serializer named in its
 * annotation, and toString renders every field on one line.
 */
package velox.bookmap;

import velox.api.layer1.datastructure.events.Event;
import velox.api.layer1.datastructure.treestruct.serializers.CustomSerializerClass;
import velox.api.layer1.datastructure.treestruct.serializers.TradeEventSerializer;

@CustomSerializerClass(a = TradeEventSerializer.class)
public class TradeEvent extends Event {

	/**
	 * True when the bid side was the aggressor; toString prints bid or ask from it.
	 */
	public final boolean isAggressorBid;
	public final double price;
	public final int size;
	
	/**
	 * Start and end flags are stored as given and printed by toString.
	 */
	public final boolean isStart;
	public final boolean isEnd;
	
	/**
	 * Either id may be null; TradeEventExtended always passes null for both.
	 */
	public final String aggressorId;
	public final String passiveId;

	public TradeEvent(long time, boolean isAggressorBid, double price, int size, boolean isStart, boolean isEnd, String aggressorId, String passiveId) {
		super(time, EventType.TRADE);
		this.isAggressorBid = isAggressorBid;
		this.price = price;
		this.size = size;
		this.isStart = isStart;
		this.isEnd = isEnd;
		this.aggressorId = aggressorId;
		this.passiveId = passiveId;
	}
	
	@Override
	public String toString() {
		return "TradeEvent@" + time 
				+ " p: " + price 
				+ " s: " + size
				+ " aggr: " + (isAggressorBid ? "bid" : "ask")
				+ " start:" + isStart
				+ " end:" + isEnd
				+ " aggrId:" + aggressorId
				+ " passId:" + passiveId;
	}

}

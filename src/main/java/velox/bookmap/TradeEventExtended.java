/*
 * Trade event with an extra int level. It never carries aggressor or passive order ids, because it
 * passes null for both to TradeEvent.
 */
package velox.bookmap;

public class TradeEventExtended extends TradeEvent {

	public final int level;
	
	public TradeEventExtended(long time, boolean isAggressorBid, double price, int size, boolean isStart,
			boolean isEnd, int level) {
		super(time, isAggressorBid, price, size, isStart, isEnd, null, null);
		this.level = level;
	}

}

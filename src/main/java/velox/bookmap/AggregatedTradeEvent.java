/*
 * Trade event that also carries an integer count, passing null for TradeEvent's two trailing
 * constructor arguments.
 */
package velox.bookmap;

public final class AggregatedTradeEvent extends TradeEvent {

	public final int count;

	public AggregatedTradeEvent(long time, boolean isBid, double price, int size, boolean isStart, boolean isEnd, int count) {
		super(time, isBid, price, size, isStart, isEnd, null, null);
		this.count = count;
	}
}

/*
 * Immutable previous-day OHLC bar for a contract, with all four prices stored as whole tick
 * counts. It can be built from ints directly or from doubles that are rounded to the nearest tick.
 */
package velox.bookmap;

public class YesterdayBar implements Item {
	public final String contract;
	public final int openPriceInTicks;
	public final int highPriceInTicks;
	public final int lowPriceInTicks;
	public final int closePriceInTicks;

	public YesterdayBar(String contract, int openPriceInTicks, int highPriceInTicks, int lowPriceInTicks,
			int closePriceInTicks) {
		this.contract = contract;
		this.openPriceInTicks = openPriceInTicks;
		this.highPriceInTicks = highPriceInTicks;
		this.lowPriceInTicks = lowPriceInTicks;
		this.closePriceInTicks = closePriceInTicks;
	}

	public YesterdayBar(String contract, double openPrice, double highPrice, double lowPrice, double closePrice) {
		// The doubles are rounded but never scaled, so they must already be in ticks, e.g. 101.5
		// becomes 102 and 101.4 becomes 101.
		this(contract, (int) Math.round(openPrice), (int) Math.round(highPrice), (int) Math.round(lowPrice),
				(int) Math.round(closePrice));
	}

	@Override
	public String toString() {
		return "UserMessageYesterdayBar [contract=" + contract + ", openPriceInTicks=" + openPriceInTicks
				+ ", highPriceInTicks=" + highPriceInTicks + ", lowPriceInTicks=" + lowPriceInTicks
				+ ", closePriceInTicks=" + closePriceInTicks + "]";
	}
}

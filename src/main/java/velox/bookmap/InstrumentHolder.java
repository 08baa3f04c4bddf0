/*
 * Holds one instrument's info and two chained books: tradeBook passes each level to
 * depthBook.setLevel, and depthBook reports levels to depthCallback with the symbol added.
 */
package velox.bookmap;

import velox.api.layer1.data.InstrumentInfo;

public class InstrumentHolder
{
	public final InstrumentInfo info;
	public final String symbol;
	public int refCount = 0;

	public final DepthBook tradeBook;
	public final DepthTracker2 depthBook;

	public InstrumentHolder(String symbol, String exchange, InstrumentInfo info, DepthCallback depthCallback)
	{
		depthBook = new DepthTracker2(symbol, exchange,
				(bid, price, size) -> depthCallback.onDepth(symbol, bid, price, size));
		tradeBook = new DepthBook((isBid, price, size) -> depthBook.setLevel(isBid, price, size));
		this.symbol = symbol;
		this.info = info;
	}

}

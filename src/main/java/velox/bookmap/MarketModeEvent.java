/*
 * Pairs a MarketMode value with the alias it applies to, in final fields.
 */
package velox.bookmap;

import velox.api.layer1.data.MarketMode;

public class MarketModeEvent {
	
	public final MarketMode marketMode;
	public final String alias;
	
	public MarketModeEvent(MarketMode marketMode, String alias) {
		this.marketMode = marketMode;
		this.alias = alias;
	}

}

/*
 * Immutable pairing of a market mode with the instrument alias it applies to.
 */
package velox.bookmap;

import velox.api.layer1.data.MarketMode;

public class MarketModeAlias {
    public final MarketMode marketMode;
    public final String alias;

    public MarketModeAlias(MarketMode marketMode, String alias) {
        this.marketMode = marketMode;
        this.alias = alias;
    }
}

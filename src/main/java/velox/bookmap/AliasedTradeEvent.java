/*
 * Immutable record of one trade tied to an instrument alias, holding its price, size and trade
 * details in public final fields set once by the constructor.
 */
package velox.bookmap;

import velox.api.layer1.data.TradeInfo;

public class AliasedTradeEvent{
    public final String alias;
    public final double price;
    public final int size;
    public final TradeInfo tradeInfo;

    public AliasedTradeEvent(String alias, double price, int size, TradeInfo tradeInfo) {
        this.alias = alias;
        this.price = price;
        this.size = size;
        this.tradeInfo = tradeInfo;
    }

    /**
     * Puts all four fields on one line for logging.
     */
    @Override
    public String toString() {
        return "TradeEventAliased [alias=" + alias + ", price=" + price + ", size=" + size + ", tradeInfo=" + tradeInfo + "]";
    }
}

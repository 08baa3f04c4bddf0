/*
 * Immutable trade record tied to an instrument alias, marked as an Event2 so it can be passed
 * wherever that marker type is accepted; its four public final fields are set once.
 */
package velox.bookmap;

import velox.api.layer1.data.TradeInfo;

/** Simple wrapper for representing a trade */
public class CrossTradingTrade implements Event2 {
    public final String alias;
    public final double price;
    public final int size;
    public final TradeInfo tradeInfo;

    public CrossTradingTrade(String alias, double price, int size, TradeInfo tradeInfo) {
        this.alias = alias;
        this.price = price;
        this.size = size;
        this.tradeInfo = tradeInfo;
    }

    /**
     * Lists alias, price, size and trade details on one line.
     */
    @Override
    public String toString() {
        return "Layer1ApiCrossTradingTrade [alias=" + alias + ", price=" + price + ", size=" + size + ", tradeInfo=" + tradeInfo + "]";
    }
}

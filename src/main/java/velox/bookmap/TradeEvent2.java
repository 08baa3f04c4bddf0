package velox.bookmap;

import velox.api.layer1.data.TradeInfo;

/**
 * One trade: alias, price, size and trade details as passed to onTrade, held in final fields.
 */
public class TradeEvent2 implements MarketEvent2 {
    public final String alias;
    public final double price;
    public final int size;
    public final TradeInfo info;
    
    public TradeEvent2(String alias, double price, int size, TradeInfo info) {
        this.alias = alias;
        this.price = price;
        this.size = size;
        this.info = info;
    }
}

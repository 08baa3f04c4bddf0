/*
 * Carries one trade event as final public fields (alias, price, size and trade details), and
 * getText joins all four with single spaces through string concatenation.
 */
package velox.bookmap;

import velox.api.layer1.data.TradeInfo;

public class TradeMessage implements Message2 {
    public final String alias;
    public final double price;
    public final int size;
    public final TradeInfo tradeInfo;

    public TradeMessage(String alias, double price, int size, TradeInfo tradeInfo) {
        this.alias = alias;
        this.price = price;
        this.size = size;
        this.tradeInfo = tradeInfo;
    }

    @Override
    public String getText() {
        return alias + " " + price + " " + size + " " + tradeInfo;
    }
}

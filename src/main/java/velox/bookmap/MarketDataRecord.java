/*
 * Immutable record of alias, price, size and a DepthTracker2 side, all final and set only by the
 * constructor.
 */
package velox.bookmap;

public class MarketDataRecord {
    public final String alias;
    public final double price;
    public final double size;
    public final DepthTracker2 side;

    public MarketDataRecord(String alias, double price, double size, DepthTracker2 side) {
        super();
        this.alias = alias;
        this.price = price;
        this.size = size;
        this.side = side;
    }
}

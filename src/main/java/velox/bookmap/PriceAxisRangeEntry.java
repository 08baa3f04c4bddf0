/*
 * Bundles an enabled flag, an alias and a price-axis range calculator into one immutable entry, so
 * callers can pass the three together.
 */
package velox.bookmap;

import velox.api.layer1.layers.strategies.interfaces.Layer1PriceAxisRangeCalculatable;

public class PriceAxisRangeEntry {
    public final boolean isEnabled;
    public final String alias;
    public final Layer1PriceAxisRangeCalculatable calculator;

    public PriceAxisRangeEntry(boolean isEnabled, String alias, Layer1PriceAxisRangeCalculatable calculator) {
        this.isEnabled = isEnabled;
        this.alias = alias;
        this.calculator = calculator;
    }
}

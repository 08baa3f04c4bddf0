/*
 * Immutable settings pairing an enabled switch and an alias with a price-axis range calculator.
 */
package velox.bookmap;

import velox.api.layer1.layers.strategies.interfaces.Layer1PriceAxisRangeCalculatable;

public final class PriceAxisRangeConfig {
    public final boolean enabled;
    public final String alias;
    public final Layer1PriceAxisRangeCalculatable calculator;

    public PriceAxisRangeConfig(boolean enabled, String alias, Layer1PriceAxisRangeCalculatable calculator) {
        this.enabled = enabled;
        this.alias = alias;
        this.calculator = calculator;
    }
}

/*
 * Immutable settings pairing an enabled switch and an alias with a widget range interface.
 */
package velox.bookmap;

import velox.api.layer1.layers.strategies.interfaces.Layer1WidgetRangeInterface;

public final class WidgetRangeConfig {
    public final boolean enabled;
    public final String alias;
    public final Layer1WidgetRangeInterface rangeInterface;

    public WidgetRangeConfig(boolean enabled, String alias, Layer1WidgetRangeInterface rangeInterface) {
        this.enabled = enabled;
        this.alias = alias;
        this.rangeInterface = rangeInterface;
    }
}

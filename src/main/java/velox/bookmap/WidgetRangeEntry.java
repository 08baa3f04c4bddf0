/*
 * Bundles an enabled flag, an alias and a widget range interface into one immutable entry, so
 * callers can pass the three together.
 */
package velox.bookmap;

import velox.api.layer1.layers.strategies.interfaces.Layer1WidgetRangeInterface;

public class WidgetRangeEntry {
    public final boolean isEnabled;
    public final String alias;
    public final Layer1WidgetRangeInterface rangeInterface;

    public WidgetRangeEntry(boolean isEnabled, String alias, Layer1WidgetRangeInterface rangeInterface) {
        this.isEnabled = isEnabled;
        this.alias = alias;
        this.rangeInterface = rangeInterface;
    }
}

/*
 * Bundles an alias, a boolean flag and a strategy update generator into one immutable entry that
 * moves through the code as a single value.
 */
package velox.bookmap;

import velox.api.layer1.messages.indicators.StrategyUpdateGenerator;

public class StrategyGeneratorEntry {
    public final String alias;
    public final boolean flag;
    public final StrategyUpdateGenerator generator;

    public StrategyGeneratorEntry(String alias, boolean flag, StrategyUpdateGenerator generator) {
        this.alias = alias;
        this.flag = flag;
        this.generator = generator;
    }
}

/*
 * Pairs an alias with a strategy update generator in one immutable entry, so both travel together
 * as a single value.
 */
package velox.bookmap;

import velox.api.layer1.messages.indicators.StrategyUpdateGenerator;

public class AliasedGeneratorEntry {
    public final String alias;
    public final StrategyUpdateGenerator generator;

    public AliasedGeneratorEntry(String alias, StrategyUpdateGenerator generator) {
        this.alias = alias;
        this.generator = generator;
    }
}

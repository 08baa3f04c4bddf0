/*
 * Immutable request that turns a strategy update generator on or off for one alias, as set by the
 * enabled flag.
 */
package velox.bookmap;

import velox.api.layer1.messages.indicators.StrategyUpdateGenerator;

public class StrategyUpdateRequest {
    public final String alias;
    public final boolean enabled;
    public final StrategyUpdateGenerator updateGenerator;

    public StrategyUpdateRequest(String alias, boolean enabled, StrategyUpdateGenerator updateGenerator) {
        this.alias = alias;
        this.enabled = enabled;
        this.updateGenerator = updateGenerator;
    }
}

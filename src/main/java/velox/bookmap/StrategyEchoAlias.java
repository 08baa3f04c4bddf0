/*
 * Immutable holder of one alias string, used as an echo-layer type.
 */
package velox.bookmap;

import velox.api.layer1.layers.Layer1ApiStrategiesEchoMessagesLayer;

public class StrategyEchoAlias implements Layer1ApiStrategiesEchoMessagesLayer.c {
    public final String alias;

    public StrategyEchoAlias(String alias) {
        this.alias = alias;
    }
}

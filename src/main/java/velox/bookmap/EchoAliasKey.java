/*
 * Immutable holder of one alias string, used as an echo-layer type.
 */
package velox.bookmap;

import velox.api.layer1.layers.Layer1ApiStrategiesEchoMessagesLayer;

public final class EchoAliasKey implements Layer1ApiStrategiesEchoMessagesLayer.c {
    public final String alias;

    public EchoAliasKey(String alias) {
        this.alias = alias;
    }
}

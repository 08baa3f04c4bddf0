/*
 * Carries one instrument alias as an echo message for the strategies echo-messages layer; the
 * alias is fixed at construction.
 */
package velox.bookmap;

import velox.api.layer1.layers.Layer1ApiStrategiesEchoMessagesLayer;

public class AliasEchoMessage implements Layer1ApiStrategiesEchoMessagesLayer.EchoMessage {
    public final String alias;

    public AliasEchoMessage(String alias) {
        this.alias = alias;
    }
}

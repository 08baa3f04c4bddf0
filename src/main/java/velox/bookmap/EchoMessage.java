/*
 * Holds one alias, set once, in a message typed by the echo-messages layer's nested interface.
 */
package velox.bookmap;

import velox.api.layer1.layers.Layer1ApiStrategiesEchoMessagesLayer;

public class EchoMessage implements Layer1ApiStrategiesEchoMessagesLayer.c {
    public final String alias;

    public EchoMessage(String alias) {
        this.alias = alias;
    }
}

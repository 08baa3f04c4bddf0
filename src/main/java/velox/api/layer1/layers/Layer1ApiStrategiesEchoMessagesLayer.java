package velox.api.layer1.layers;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.activation.Layer1ApiPublic;
import velox.bookmap.Item;

/**
 * Layer that delivers {@link EchoMessage} instances sent through it back to its own
 * listeners instead of passing them further down the chain.
 *
 * Public layer
 */
@Layer1ApiPublic
public class Layer1ApiStrategiesEchoMessagesLayer extends Layer1ApiInjectorRelay {

    public Layer1ApiStrategiesEchoMessagesLayer(Layer1ApiProvider provider) {
        super(provider);
    }

    /**
     * Echo messages are injected back to listeners; everything else is forwarded
     */
    @Override
    public Object sendUserMessage(Object data) {

        // Echo messages go to this layer's own listeners through onUserMessage inside safeInject.
        // They are never forwarded down the chain, and the sender always gets null.
        if(data instanceof EchoMessage) {
            safeInject(() -> onUserMessage(data));
            return null;
        } else {
            // All other messages follow the normal relay path, and its result is returned.
            return super.sendUserMessage(data);
        }
    }


    public interface EchoLocalMessage extends EchoMessage {

    }

    public interface EchoBridgeMessage extends EchoMessage, Item {

    }

    public interface c extends EchoLocalMessage {

    }

    /**
     * Marker interface for messages echoed by
     * {@link Layer1ApiStrategiesEchoMessagesLayer}
     */
    public interface EchoMessage {

    }
}

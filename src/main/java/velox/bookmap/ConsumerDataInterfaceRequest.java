package velox.bookmap;

import java.util.function.Consumer;

import velox.api.layer1.messages.indicators.DataStructureInterface;
import velox.api.layer1.messages.indicators.Layer1ApiDataInterfaceRequestMessage;

/**
 * This class exists because it gets annotated -- without a type the annotation is lost
 */
@Annotated
public class ConsumerDataInterfaceRequest extends Layer1ApiDataInterfaceRequestMessage {
    /**
     * Only the runtime type differs from the base message. TimedModuleLayer matches the exact base
     * class, so instances of this subclass pass through it unwrapped.
     */
    public ConsumerDataInterfaceRequest(Consumer<DataStructureInterface> value) {
        super(value);
    }
}

package velox.api.layer1.messages.indicators;

import java.util.function.Consumer;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
public class Layer1ApiDataInterfaceRequestMessage {
    public final Consumer<DataStructureInterface> consumer;

    public Layer1ApiDataInterfaceRequestMessage(Consumer<DataStructureInterface> consumer) {
        this.consumer = consumer;
    }
}

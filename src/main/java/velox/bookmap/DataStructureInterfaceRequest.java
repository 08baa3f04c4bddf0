package velox.bookmap;

import java.util.function.Consumer;

import velox.api.layer1.messages.indicators.DataStructureInterface;
import velox.api.layer1.messages.indicators.Layer1ApiDataInterfaceRequestMessage;

/**
 * Requests a {@link velox.api.layer1.messages.indicators.DataStructureInterface},
 * which is passed to the given callback.
 */
@RuntimeTagFour
public final class DataStructureInterfaceRequest extends Layer1ApiDataInterfaceRequestMessage {

    /**
     * The callback goes straight to the parent message, so this class adds only its annotation.
     */
    public DataStructureInterfaceRequest(Consumer<DataStructureInterface> callback) {
        super(callback);
    }
}

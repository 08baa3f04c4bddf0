/*
 * Subclasses the library's data interface request message only to add the Annotated marker; the
 * callback passed in receives the DataStructureInterface.
 */
package velox.bookmap;

import java.util.function.Consumer;

import velox.api.layer1.messages.indicators.DataStructureInterface;
import velox.api.layer1.messages.indicators.Layer1ApiDataInterfaceRequestMessage;

/**
 * Message requesting data interface: {@link Layer1ApiDataInterfaceRequestMessage}
 */
@Annotated
public class DataInterfaceRequest extends Layer1ApiDataInterfaceRequestMessage {

    public DataInterfaceRequest(Consumer<DataStructureInterface> callback) {
        super(callback);
    }

}

/*
 * Request message that carries a callback receiving a DataStructureInterface. It only forwards the
 * callback to its superclass and adds the Annotated marker.
 */
package velox.bookmap;

import java.util.function.Consumer;

import velox.api.layer1.messages.indicators.DataStructureInterface;
import velox.api.layer1.messages.indicators.Layer1ApiDataInterfaceRequestMessage;

@Annotated
public class DataStructureRequestMessage extends Layer1ApiDataInterfaceRequestMessage {

    public DataStructureRequestMessage(Consumer<DataStructureInterface> callback) {
        super(callback);
    }

}

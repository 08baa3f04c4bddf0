/*
 * Drops layers-chain-created messages flagged as targeted so they stop at this relay; all other
 * user messages, including untargeted ones of that type, pass up to the listeners unchanged.
 */
package velox.bookmap;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.layers.Layer1ApiRelay;
import velox.api.layer1.messages.UserMessageLayersChainCreatedTargeted;

public class TargetedMessageFilterRelay extends Layer1ApiRelay {

    public TargetedMessageFilterRelay(Layer1ApiProvider provider) {
        super(provider);
    }

    @Override
    public void onUserMessage(Object data) {
        if (data instanceof UserMessageLayersChainCreatedTargeted
                && ((UserMessageLayersChainCreatedTargeted) data).isTargeted()) {
            return;
        }
        super.onUserMessage(data);
    }

}

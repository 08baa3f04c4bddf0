/*
 * Logs every order update and execution passing up through it at trade level, tagged "(upper)",
 * then forwards each unchanged.
 */
package velox.bookmap;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.layers.Layer1ApiRelay;

public class UpperOrderLogRelay extends Layer1ApiRelay {

    public UpperOrderLogRelay(Layer1ApiProvider provider) {
        super(provider);
    }

    @Override
    public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
        // Logging before forwarding puts the entry ahead of anything the layers above do with the
        // update.
        Log.trade("onOrderUpdated (upper): " + orderInfoUpdate.toString());
        super.onOrderUpdated(orderInfoUpdate);
    }

    @Override
    public void onOrderExecuted(ExecutionInfo executionInfo) {
        Log.trade("onOrderExecuted (upper): " + executionInfo.toString());
        super.onOrderExecuted(executionInfo);
    }
}

/*
 * Logs each order update and each execution through Log.trade, tagged "(upper)", and then passes
 * it unchanged to the next layer. All other callbacks are inherited from Layer1ApiRelay.
 */
package velox.bookmap;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.layers.Layer1ApiRelay;

public final class UpperLoggingRelay extends Layer1ApiRelay {

    public UpperLoggingRelay(Layer1ApiProvider provider) {
        super(provider);
    }

    @Override
    public final void onOrderUpdated(OrderInfoUpdate update) {
        Log.trade("onOrderUpdated (upper): " + update.toString());
        super.onOrderUpdated(update);
    }

    @Override
    public final void onOrderExecuted(ExecutionInfo executionInfo) {
        Log.trade("onOrderExecuted (upper): " + executionInfo.toString());
        super.onOrderExecuted(executionInfo);
    }
}

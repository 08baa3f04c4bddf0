package velox.api.layer1;

import velox.api.layer1.activation.Layer1ApiPublic;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderUpdateParameters;

/**
 * Provides functionality for sending orders and handling order updates and
 * executions.
 *
 */
@Layer1ApiPublic
public interface Layer1ApiTradingProvider extends Layer1ApiTradingListenable {
    void sendOrder(OrderSendParameters orderSendParameters);
    /**
     * Provider actually operates with orders it received from {@link Layer1ApiTradingProvider#sendOrder(OrderSendParameters)}.
     * 
     * That is, parameters identify order to update.
     */
    void updateOrder(OrderUpdateParameters orderUpdateParameters);
}

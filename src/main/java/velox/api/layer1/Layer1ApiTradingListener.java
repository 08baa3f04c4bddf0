package velox.api.layer1;

import velox.api.layer1.activation.Layer1ApiPublic;
import velox.api.layer1.data.BalanceInfo;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.StatusInfo;

/**
 * @see Layer1ApiTradingProvider
 */
@Layer1ApiPublic
public interface Layer1ApiTradingListener {

    void onOrderUpdated(OrderInfoUpdate orderInfoUpdate);
    void onOrderExecuted(ExecutionInfo executionInfo);

    void onStatus(StatusInfo statusInfo);

    void onBalance(BalanceInfo balanceInfo);

}

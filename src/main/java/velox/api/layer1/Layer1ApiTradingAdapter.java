package velox.api.layer1;

import velox.api.layer1.activation.Layer1ApiPublic;
import velox.api.layer1.data.BalanceInfo;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.StatusInfo;

@Layer1ApiPublic
public interface Layer1ApiTradingAdapter extends Layer1ApiTradingListener {
    @Override
    default void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {}
    
    @Override
    default void onOrderExecuted(ExecutionInfo executionInfo) {}
    
    @Override
    default void onStatus(StatusInfo statusInfo) {}
    
    @Override
    default void onBalance(BalanceInfo balanceInfo) {}
}

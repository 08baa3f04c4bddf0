/*
 * Receives account lists, order and position statuses, order rejects and contract metadata routed
 * by MessageDispatcher.
 */
package velox.bookmap;

import com.cqg.webapi.Proto.Account;
import com.cqg.webapi.Proto.Brokerage;
import com.cqg.webapi.Proto.ContractMetadata;
import com.cqg.webapi.Proto.OrderRequestReject;
import com.cqg.webapi.Proto.OrderStatus;
import com.cqg.webapi.Proto.PositionStatus;

import java.util.List;

public interface TradingListener {
    /**
     * As filled by MessageDispatcher, both lists have the same length, and brokerages.get(i) is
     * the brokerage that owns accounts.get(i).
     */
    void onAccounts(
            List<Account> accounts,
            List<Brokerage> brokerages
    );

    void onOrderStatus(OrderStatus orderStatus);

    void onOrderRequestReject(OrderRequestReject rejectMsg);

    void onPositionStatus(PositionStatus positionStatus);

    void onContractMetadata(ContractMetadata contractMetadata);
}

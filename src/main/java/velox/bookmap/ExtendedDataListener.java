/*
 * Widens DataListener with start, stop, reset, feature, config, history, price, cancel and
 * order-request callbacks. Unlike the parent, its order callbacks take Proto protocol-buffer types
 * directly.
 */
package velox.bookmap;

import com.cqg.webapi.Proto;

import java.util.List;

public interface ExtendedDataListener extends DataListener {
    void onStart();

    void onStop();

    void onOrderRequest(String requestId, String l, String rawExecutionAndAccountTypes, String executionId);

    void onFeatures(Trade2 availableFeatures);

    void onReset();

    void onRemove(String oid);

    void onPrice(String symbol, double price);

    /**
     * Order type and status arrive as Proto enums and the transaction history as a list of Proto
     * statuses, while account and level ids are plain ints.
     */
    void onOrderDetails(String orderId, String level1Id, boolean isBuy, double quantity, double limitPrice,
                        Proto.Order.OrderType type, int accountId, Proto.OrderStatus.Status status, String existence,
                        int level2Id, String tif, long orderActiveTime, List<Proto.TransactionStatus> statuses,
                        long modificationTimestamp, double stopPrice);

    /**
     * Reports whether a request was submitted, with the boolean and the status both given.
     */
    void onOrderSubmitted(String requestId, String localId, boolean submitted, double quantity, double limitPrice,
                          Proto.Order.OrderType type, int level1Id, long orderActiveTime, Proto.OrderStatus.Status status,
                          String orderId, int level2Id);

    void onCancel(String oid);

    void onConfig(BarMessage msg);

    void onHistory(HistoricalDataSet history);
}

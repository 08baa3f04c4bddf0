/*
 * Declares the callbacks an implementer receives for server-driven events: session lifecycle
 * (logon time, logoff, notices, ready), symbol resolution and contract metadata, market data with
 * time-and-sales and time bars, accounts, positions, balances and currency rates, and order
 * lifecycle events. Instrument-scoped callbacks take an int instrument id, and request-scoped ones
 * take the int request id. Each method's contract rests on its parameter list alone.
 */
package velox.bookmap;

import com.cqg.webapi.Proto;

import java.util.List;

public interface ApiCallbacks {
    void onServerMessage(Proto.ServerMsg msg);
    void onLogonTime(long baseTime);
    void onLogoff(String message, boolean forceful);
    void onLogoffNotice(String text, boolean isDuplicateLogon);
    void onInformationText(String userSymbol, String msg);
    void onSymbolResolved(String userSymbol, Proto.ContractMetadata contractMetadata);
    void onContractMetadata(Proto.ContractMetadata contractMetadata);
    void onMarketData(Proto.RealTimeMarketData data);
    void onTimeAndSales(int instrId, Proto.TimeAndSalesReport data);
    void onTimeBar(int instrId, Proto.TimeBarReport data);
    void onAccounts(List<Proto.Account> accounts);

    void onPriceLevel(int instrId, int level, double price, int addedQty, int totalQty, int totalActiveOrders);
    void onPositionStatus(Proto.PositionStatus status);
    /**
     * Accepted and rejected orders carry side, price and size as ints, while fills report
     * fillPrice as a long next to an int limit.
     */
    void onOrderAccepted(int instrId, String systemOrderId, boolean isBuy, int price, int size);
    void onOrderModified(int instrId, String cqgOrderId, boolean isBuy, int size, int stop, int limit);
    void onOrderFilled(int instrId, String cqgOrderId, int limit, int filledQty, long fillPrice, String tradeId);
    void onOrderCancelled(int instrId, String cqgOrderId);
    void onOrderRejected(int instrId, String cqgOrderId, boolean isBuy, int price, int size, String reason);
    void onOrderNotice(int instrId, String reason);

    void onRequestComplete(int rqId);
    void onRequestText(int rqId, String key, String value);

    void onBalance(Proto.Balance balance);

    void onCurrencyRates(Proto.BrokerageCurrencyRates currencyRates);

    void onMessageText(String text);
    void onEndOfSnapshot();
    void onReady();

    void onOrderStatusWithType(Proto.OrderStatus data, Proto.Order.OrderType type);
}

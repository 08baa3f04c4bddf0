/*
 * Callbacks for events decoded from the server's protocol-buffer stream: subscriptions, symbol
 * mapping, contract metadata, market data, time-and-sales and bar reports, then trading events
 * such as accounts, order acknowledgements, fills, rejects, request results, balances and currency
 * rates, plus readiness and closure. Some events pass whole Proto objects through, while acks,
 * fills and rejects arrive flattened into ints and strings.
 */
package velox.bookmap;

import com.cqg.webapi.Proto;

import java.util.List;

public interface ProtoEventListener {

    void onServerMessage(Proto.ServerMsg message);

    void onTimestamp(long timestamp);

    void onSubscribed(String id, boolean isClosed);
    void onUnsubscribed(String id, boolean isClosed);

    void onSymbolMapped(String fixSmbol, String cqgSmybol);

    /**
     * Carries an id with the metadata, whereas onContractMetadata below gets the metadata alone.
     */
    void onContractMetadataFor(String id, Proto.ContractMetadata metadata);
    void onContractMetadata(Proto.ContractMetadata metadata);

    void onMarketData(Proto.RealTimeMarketData data);
    /**
     * Report callbacks are keyed by an int request id.
     */
    void onTimeAndSales(int requestId, Proto.TimeAndSalesReport data);
    void onTimeBar(int requestId, Proto.TimeBarReport data);


    // Trading:

    void onAccounts(List<Proto.Account> accounts);

    void onPriceLevel(
            int id,
            int type,
            double price,
            int volume,
            int position,
            int numberLevels);

    void onPositionStatus(Proto.PositionStatus status);

    /**
     * Price is given in ticks as an int.
     */
    void onOrderAck(
            int id,
            String clOrderId,
            boolean isOK,
            int quantity,
            int priceInTicks);

    /**
     * Same fields as onOrderAck plus a stop price, also in ticks.
     */
    void onOrderAckExtended(
            int id,
            String clOrderId,
            boolean isOK,
            int qty,
            int priceInTicks,
            int stopPriceInTicks);

    void onFill(
            int id,
            String clOrderId,
            int qty,
            int priceInTicks,
            long timestamp,
            String externalOrderId);

    void onRequestId(int id, String requestId);

    /**
     * Same fields as an ack plus the reject text.
     */
    void onOrderReject(
            int id,
            String clOrderId,
            boolean isOK,
            int qty,
            int priceInTicks,
            String rejectText);

    void onRequestCancelled(int id, String rejectText);
    void onRequestResult(int id, String requestId, String resultText);
    void onRequestFailed(int id, String requestId, String rejectText);
    void onBalanceUpdate(Proto.Balance balance);
    void onCurrencyRates(Proto.BrokerageCurrencyRates rates);
    void onMessage(String text);
    void onReady();

    void onClosed();

    void onOrderStatus(
            Proto.OrderStatus orderStatus,
            Proto.Order.OrderType orderType);

}

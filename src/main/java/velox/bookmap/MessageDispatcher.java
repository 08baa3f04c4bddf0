/*
 * Splits each non-session server message into its parts and forwards them to three listener lists:
 * market data, trading and reports. Requests sent by ApiClient are registered here by id. A reply
 * is matched by removing its id from the matching map, so each registered request pairs with at
 * most one report. Contract metadata found anywhere in a message is passed to trading listeners
 * before the other parts.
 */
package velox.bookmap;

import com.cqg.webapi.Proto.Account;
import com.cqg.webapi.Proto.AccountsReport;
import com.cqg.webapi.Proto.AccountsRequest;
import com.cqg.webapi.Proto.Brokerage;
import com.cqg.webapi.Proto.ContractMetadata;
import com.cqg.webapi.Proto.CurrencyRatesReport;
import com.cqg.webapi.Proto.CurrencyRatesRequest;
import com.cqg.webapi.Proto.InformationReport;
import com.cqg.webapi.Proto.InformationRequest;
import com.cqg.webapi.Proto.LastStatementBalancesReport;
import com.cqg.webapi.Proto.LastStatementBalancesRequest;
import com.cqg.webapi.Proto.MarketDataSubscriptionStatus;
import com.cqg.webapi.Proto.OrderRequestReject;
import com.cqg.webapi.Proto.OrderStatus;
import com.cqg.webapi.Proto.PositionStatus;
import com.cqg.webapi.Proto.RealTimeMarketData;
import com.cqg.webapi.Proto.SalesSeries;
import com.cqg.webapi.Proto.ServerMsg;
import com.cqg.webapi.Proto.SymbolResolutionReport;
import com.cqg.webapi.Proto.SymbolResolutionRequest;
import com.cqg.webapi.Proto.TimeAndSalesReport;
import com.cqg.webapi.Proto.TimeAndSalesRequest;
import com.cqg.webapi.Proto.TimeBarReport;
import com.cqg.webapi.Proto.TimeBarRequest;
import com.cqg.webapi.Proto.TradeSnapshotCompletion;
import com.cqg.webapi.Proto.TradeSubscriptionStatus;

import java.util.HashMap;
import java.util.LinkedList;

public final class MessageDispatcher {

    /**
     * Listeners are called in the order they were added; a list can hold the same listener more
     * than once, and remove drops only the first occurrence.
     */
    private final LinkedList<MarketDataListener> marketDataListeners = new LinkedList<>();
    private final LinkedList<TradingListener> tradingListeners = new LinkedList<>();
    private final LinkedList<ReportListener> reportListeners = new LinkedList<>();

    /**
     * Keyed by InformationRequest id; an entry lives until the first InformationReport with that
     * id arrives.
     */
    private final HashMap<Integer, InformationRequest> informationRequests = new HashMap<>();
    /**
     * Keyed by request id and removed on the first matching report, whatever its result code.
     */
    private final HashMap<Integer, TimeAndSalesRequest> timeAndSalesRequests = new HashMap<>();
    /**
     * Keyed by request id, with the same remove-on-first-report rule as time and sales.
     */
    private HashMap<Integer, TimeBarRequest> timeBarRequests = new HashMap<>();

    /**
     * Parts are handled by kind in a fixed order, not in the order the server wrote them:
     * information reports, subscription statuses, real-time data, trade statuses, order statuses,
     * positions, rejects, then time-and-sales and bar reports.
     */
    public void dispatch(ServerMsg message) {
        // Runs first, so trading listeners already have contract metadata when the order and
        // position statuses of the same message arrive.
        dispatchContractMetadata(message);

        if (message.getInformationReportCount() > 0) {
            for (InformationReport report : message.getInformationReportList()) {
                handleInformationReport(report);
            }
        }
        if (message.getMarketDataSubscriptionStatusCount() > 0) {
            for (MarketDataSubscriptionStatus status : message.getMarketDataSubscriptionStatusList()) {
                handleMarketDataSubscriptionStatus(status);
            }
        }
        if (message.getRealTimeMarketDataCount() > 0) {
            for (RealTimeMarketData report : message.getRealTimeMarketDataList()) {
                notifyRealTimeMarketData(report);
            }
        }
        if (message.getTradeSubscriptionStatusCount() > 0) {
            for (TradeSubscriptionStatus status : message.getTradeSubscriptionStatusList()) {
                handleTradeSubscriptionStatus(status);
            }
        }
        if (message.getTradeSnapshotCompletionCount() > 0) {
            for (TradeSnapshotCompletion completion : message.getTradeSnapshotCompletionList()) {
                handleTradeSnapshotCompletion(completion);
            }
        }
        if (message.getOrderStatusCount() > 0) {
            for (OrderStatus status : message.getOrderStatusList()) {
                notifyOrderStatus(status);
            }
        }
        if (message.getPositionStatusCount() > 0) {
            for (PositionStatus status : message.getPositionStatusList()) {
                notifyPositionStatus(status);
            }
        }
        if (message.getOrderRequestRejectCount() > 0) {
            for (OrderRequestReject reject : message.getOrderRequestRejectList()) {
                notifyOrderRequestReject(reject);
            }
        }
        if (message.getTimeAndSalesReportCount() > 0) {
            for (TimeAndSalesReport report : message.getTimeAndSalesReportList()) {
                handleTimeAndSalesReport(report);
            }
        }
        if (message.getTimeBarReportCount() > 0) {
            for (TimeBarReport report : message.getTimeBarReportList()) {
                handleTimeBarReport(report);
            }
        }
    }

    /**
     * Symbol resolution metadata is forwarded even for failed reports, and whether or not the
     * request is still registered. An order status may carry several metadata entries, a position
     * status at most one.
     */
    private void dispatchContractMetadata(ServerMsg message) {
        for (OrderStatus os : message.getOrderStatusList()) {
            for (ContractMetadata cm : os.getContractMetadataList()) {
                notifyContractMetadata(cm);
            }
        }
        for (PositionStatus ps : message.getPositionStatusList()) {
            if (ps.hasContractMetadata()) {
                notifyContractMetadata(ps.getContractMetadata());
            }
        }
        for (InformationReport report : message.getInformationReportList()) {
            if (report.hasSymbolResolutionReport()) {
                notifyContractMetadata(report.getSymbolResolutionReport().getContractMetadata());
            }
        }
    }

    public void registerInformationRequest(InformationRequest request) {
        informationRequests.put(request.getId(), request);
    }

    public void registerTimeAndSalesRequest(TimeAndSalesRequest request) {
        timeAndSalesRequests.put(request.getRequestId(), request);
    }

    public void registerTimeBarRequest(TimeBarRequest request) {
        timeBarRequests.put(request.getRequestId(), request);
    }

    public void addMarketDataListener(MarketDataListener listener) {
        marketDataListeners.add(listener);
    }

    public void removeMarketDataListener(MarketDataListener listener) {
        marketDataListeners.remove(listener);
    }

    public void addTradingListener(TradingListener listener) {
        tradingListeners.add(listener);
    }

    public void removeTradingListener(TradingListener listener) {
        tradingListeners.remove(listener);
    }

    public void addReportListener(ReportListener listener) {
        reportListeners.add(listener);
    }

    public void removeReportListener(ReportListener listener) {
        reportListeners.remove(listener);
    }

    private void handleInformationReport(InformationReport report) {
        // The entry is removed before the status check, so a failing or repeated report with the
        // same id finds nothing next time. Subscriptions keep reporting under one id, so the
        // account, balance and currency branches pass a null request once the entry is gone.
        InformationRequest ir = informationRequests.remove(report.getId());
        // Status codes below 101 take the data path. Any other code reaches listeners only as a
        // symbol resolution error, and only while its request is still registered.
        if (report.getStatusCode() < 101) {
            // Symbol resolution needs the stored request to know which symbol was asked for, so it
            // is skipped when the entry is missing.
            if (ir != null && report.hasSymbolResolutionReport()) {
                notifySymbolResolution(ir.getSymbolResolutionRequest(), report.getSymbolResolutionReport());
            }
            if (report.hasAccountsReport()) {
                notifyAccounts(ir == null ? null : ir.getAccountsRequest(), report.getAccountsReport());
            }
            if (report.hasLastStatementBalancesReport()) {
                notifyLastStatementBalances(ir == null ? null : ir.getLastStatementBalancesRequest(), report.getLastStatementBalancesReport());
            }
            if (report.hasCurrencyRatesReport()) {
                notifyCurrencyRates(ir == null ? null : ir.getCurrencyRatesRequest(), report.getCurrencyRatesReport());
            }
        }
        else if (ir != null && ir.hasSymbolResolutionRequest()) {
            notifySymbolResolutionError(ir.getSymbolResolutionRequest(), report);
        }
    }

    private void notifySymbolResolution(SymbolResolutionRequest request, SymbolResolutionReport report) {
        String symbol = request.getSymbol();
        ContractMetadata metadata = report.getContractMetadata();
        for (MarketDataListener listener : marketDataListeners) {
            listener.onSymbolResolved(symbol, metadata);
        }
    }

    private void notifySymbolResolutionError(SymbolResolutionRequest request, InformationReport report) {
        for (MarketDataListener listener : marketDataListeners) {
            listener.onSymbolResolutionError(request.getSymbol(), report.getTextMessage());
        }
    }

    private void handleMarketDataSubscriptionStatus(MarketDataSubscriptionStatus status) {

    }

    private void notifyRealTimeMarketData(RealTimeMarketData report) {
        for (MarketDataListener listener : marketDataListeners) {
            listener.onRealTimeMarketData(report);
        }
    }

    /**
     * Reports with an unknown id are dropped. A result code of 101 or more still consumes the
     * stored request, without notifying anyone.
     */
    private void handleTimeAndSalesReport(TimeAndSalesReport report) {
        TimeAndSalesRequest request = timeAndSalesRequests.remove(report.getRequestId());
        int resultCode = report.getResultCode();

        if (request == null) {
            return;
        }

        if (resultCode < 101) {
            for (MarketDataListener listener : marketDataListeners) {
                listener.onTimeAndSales(request, report);
            }
        }
    }

    /**
     * Matches like time and sales, but checks the report's status code.
     */
    private void handleTimeBarReport(TimeBarReport report) {
        TimeBarRequest request = timeBarRequests.remove(report.getRequestId());
        int statusCode = report.getStatusCode();

        if (request == null) {
            return;
        }

        if (statusCode < 101) {
            for (MarketDataListener listener : marketDataListeners) {
                listener.onTimeBars(request, report);
            }
        }
    }

    /**
     * Flattens brokerages and their sales series into one account list. A parallel brokerage list
     * is padded so that index i in both lists refers to the same account. Example: brokerage A
     * with a1 and a2, and brokerage B with b1, give [a1, a2, b1] and [A, A, B]; a brokerage
     * without accounts adds nothing.
     */
    private void notifyAccounts(AccountsRequest request, AccountsReport report) {
        LinkedList<Account> accounts = new LinkedList<>();
        LinkedList<Brokerage> brokerages = new LinkedList<>();

        for (Brokerage brokerage : report.getBrokerageList()) {
            for (SalesSeries sales : brokerage.getSalesSeriesList()) {
                accounts.addAll(sales.getAccountList());
            }
            // Padding up to the running account count gives each account added for this brokerage
            // its own slot holding this brokerage.
            while(brokerages.size() < accounts.size()) {
                brokerages.add(brokerage);
            }
        }

        for (TradingListener listener : tradingListeners) {
            listener.onAccounts(accounts, brokerages);
        }
    }

    private void notifyLastStatementBalances(LastStatementBalancesRequest request, LastStatementBalancesReport report) {
        for (ReportListener listener : reportListeners) {
            listener.onLastStatementBalances(report);
        }
    }

    private void notifyCurrencyRates(CurrencyRatesRequest request, CurrencyRatesReport report) {
        for (ReportListener listener : reportListeners) {
            listener.onCurrencyRates(report);
        }
    }

    private void handleTradeSubscriptionStatus(TradeSubscriptionStatus status) {

    }

    private void handleTradeSnapshotCompletion(TradeSnapshotCompletion completion) {

    }

    private void notifyOrderStatus(OrderStatus status) {
        for (TradingListener listener : tradingListeners) {
            listener.onOrderStatus(status);
        }
    }

    private void notifyPositionStatus(PositionStatus status) {
        for (TradingListener listener : tradingListeners) {
            listener.onPositionStatus(status);
        }
    }

    private void notifyOrderRequestReject(OrderRequestReject reject) {
        for (TradingListener listener : tradingListeners) {
            listener.onOrderRequestReject(reject);
        }
    }

    /**
     * Metadata goes only to trading listeners; market data listeners get it through
     * onSymbolResolved.
     */
    private void notifyContractMetadata(ContractMetadata metadata) {
        for (TradingListener listener : tradingListeners) {
            listener.onContractMetadata(metadata);
        }
    }

}

/*
 * Fans server reports out to three listener lists: market data, trading and report listeners. It
 * also keeps pending requests by request id. ApiSession fills and drains informationRequests,
 * while time-and-sales and time-bar reports are delivered only if a pending request with their id
 * exists and their status is below 101. Each dispatch calls the listeners in registration order on
 * the caller's thread.
 */
package velox.bookmap;

import com.cqg.webapi.Proto;

import java.util.HashMap;
import java.util.LinkedList;

/*
 * Routes server data to the registered listeners and keeps the pending requests by id.
 */
public final class DataDispatcher {
    public final LinkedList<MarketDataListener> marketDataListeners = new LinkedList<>();
    public final LinkedList<TradingListener> tradingListeners = new LinkedList<>();
    public final LinkedList<ReportListener> reportListeners = new LinkedList<>();
    /**
     * Filled by ApiSession.sendInformationRequest and emptied entry by entry as matching
     * InformationReports arrive in ApiSession.onMessage.
     */
    final HashMap<Integer, Proto.InformationRequest> informationRequests = new HashMap<>();
    final HashMap<Integer, Proto.TimeAndSalesRequest> timeAndSalesRequests = new HashMap<>();
    HashMap<Integer, Proto.TimeBarRequest> timeBarRequests = new HashMap<>();

    /**
     * Used for failed symbol resolutions: listeners get the symbol as it was requested together
     * with the server's text.
     */
    void dispatchSymbolResolution(Proto.SymbolResolutionRequest rq, Proto.InformationReport report) {
        for (MarketDataListener listener: marketDataListeners) {
            listener.onInformationText(rq.getSymbol(), report.getTextMessage());
        }
    }

    void dispatchRealTimeMarketData(Proto.RealTimeMarketData data) {
        for (MarketDataListener listener: marketDataListeners) {
            listener.onMarketData(data);
        }
    }

    void dispatchTimeAndSales(Proto.TimeAndSalesReport report) {
        // Removed on the first report, so a later report with the same id finds no entry and is
        // dropped, as is any report whose id was never registered.
        Proto.TimeAndSalesRequest rq = timeAndSalesRequests.remove(report.getRequestId());
        int resultCode = report.getResultCode();
        if (rq == null) {
            return;
        }
        // A status below 101 is delivered together with the original request; higher codes are
        // dropped without notice.
        if (resultCode < 101) {
            for (MarketDataListener listener: marketDataListeners) {
                listener.onTimeAndSales(rq,report);
            }
        }
    }

    void dispatchTimeBar(Proto.TimeBarReport report) {
        // Same matching rule as time and sales, but the status comes from getStatusCode.
        Proto.TimeBarRequest rq = timeBarRequests.remove(report.getRequestId());
        int resultCode = report.getStatusCode();
        if (rq == null) {
            return;
        }
        if (resultCode < 101) {
            for (MarketDataListener listener : marketDataListeners) {
                listener.onTimeBar(rq, report);
            }
        }
    }

    void dispatchLastStatementBalances(Proto.LastStatementBalancesReport lastStatementBalancesReport) {
        for (ReportListener listener: reportListeners) {
            listener.onLastStatementBalances(lastStatementBalancesReport);
        }
    }

    void dispatchCurrencyRates(Proto.CurrencyRatesReport currencyRatesReport) {
        for (ReportListener listener: reportListeners) {
            listener.onCurrencyRates(currencyRatesReport);
        }
    }

    void dispatchOrderStatus(Proto.OrderStatus status) {
        for (TradingListener listener: tradingListeners) {
            listener.onOrderStatus(status);
        }
    }

    void dispatchPositionStatus(Proto.PositionStatus status) {
        for (TradingListener listener: tradingListeners) {
            listener.onPositionStatus(status);
        }
    }

    void dispatchOrderRequestReject(Proto.OrderRequestReject reject) {
        for (TradingListener listener: tradingListeners) {
            listener.onOrderRequestReject(reject);
        }
    }

    /**
     * Contract metadata goes to trading listeners only, not to market data listeners.
     */
    void dispatchContractMetadata(Proto.ContractMetadata contractMetadata) {
        for (TradingListener listener: tradingListeners) {
            listener.onContractMetadata(contractMetadata);
        }
    }
}

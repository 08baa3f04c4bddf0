/*
 * Receives market data routed by MessageDispatcher. This covers symbol resolution results keyed by
 * the symbol text that was requested, real-time updates, and time-and-sales or bar reports
 * together with the request they answer. Reports with a status of 101 or above are not delivered,
 * except as symbol resolution errors.
 */
package velox.bookmap;

import com.cqg.webapi.Proto.ContractMetadata;
import com.cqg.webapi.Proto.RealTimeMarketData;
import com.cqg.webapi.Proto.TimeAndSalesReport;
import com.cqg.webapi.Proto.TimeAndSalesRequest;
import com.cqg.webapi.Proto.TimeBarReport;
import com.cqg.webapi.Proto.TimeBarRequest;

public interface MarketDataListener {
    void onSymbolResolved(
            String requestedSymbol,
            ContractMetadata metadata
    );

    void onSymbolResolutionError(
            String requestedSymbol,
            String errorMessage
    );

    void onRealTimeMarketData(
            RealTimeMarketData realTimeMarketData
    );

    void onTimeAndSales(
            TimeAndSalesRequest request,
            TimeAndSalesReport timeAndSalesReport
    );

    void onTimeBars(
            TimeBarRequest request,
            TimeBarReport timeBarReport
    );
}

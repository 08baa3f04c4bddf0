/*
 * Receives statement balance and currency rate reports forwarded by MessageDispatcher from
 * subscribed information requests.
 */
package velox.bookmap;

import com.cqg.webapi.Proto.CurrencyRatesReport;
import com.cqg.webapi.Proto.LastStatementBalancesReport;

public interface ReportListener {
    void onLastStatementBalances(
            LastStatementBalancesReport report
    );

    void onCurrencyRates(
            CurrencyRatesReport report
    );
}

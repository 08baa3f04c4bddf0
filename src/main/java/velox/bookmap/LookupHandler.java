/*
 * Receives tick history batches and daily bars keyed by symbol.
 */
package velox.bookmap;

import java.util.List;

public interface LookupHandler extends ConnectionHandler {
    void onHistory(String symbol, List<RawTick> ticks);

    void onDailyBars(String symbol, List<RawBar> bars);
}

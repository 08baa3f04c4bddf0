/*
 * Per-symbol callbacks for tick batches and completed daily bar lists.
 */
package velox.bookmap;

import java.util.List;

public interface LookupListener extends ConnectionHandler
{
    void onTicks(final String symbol, final List<RawTick> ticks);
    
    void onDailyBars(final String symbol, final List<RawBar> bars);
}

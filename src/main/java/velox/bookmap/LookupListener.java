package velox.bookmap;

import java.util.List;

public interface LookupListener extends ConnectionListener
{
    void onTicks(final String symbol, final List<DepthLevel> ticks);
    
    void onDailyBars(final String symbol, final List<DailyBar> bars);
}

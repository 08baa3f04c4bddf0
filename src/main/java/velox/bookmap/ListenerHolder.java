package velox.bookmap;

import java.util.function.Consumer;

import velox.bookmap.DepthHistoryProvider.TimeRangeProvider;

/** Simple wrapper to have a listener associated */
public class ListenerHolder {
    /**
     * Stored as given; a null listener is accepted here.
     */
    public final Consumer<TimeRangeProvider> listener;

    public ListenerHolder(Consumer<TimeRangeProvider> listener) {
        this.listener = listener;
    }
}

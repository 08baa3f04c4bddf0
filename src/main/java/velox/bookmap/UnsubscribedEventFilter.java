/*
 * Drops depth and trade events for aliases that are not currently added, counting them per alias
 * instead of forwarding them. Aliases join the set in onInstrumentAdded and leave it in
 * onInstrumentRemoved. Every depth or trade event checks whether to log and clear the counts,
 * which happens at most once per five seconds, so a burst of stray events becomes one warning per
 * alias and event kind.
 */
package velox.bookmap;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;
import velox.api.layer1.common.NanoClock;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.Layer1ApiRelay;

public final class UnsubscribedEventFilter extends Layer1ApiRelay {

    /**
     * Only the instrument callbacks change this set, and events are forwarded only for aliases in
     * it.
     */
    private final HashSet<String> subscribedAliases = new HashSet<>();
    private final Map<String, Integer> unsubscribedDepthCounts = new ConcurrentHashMap<>();
    private final Map<String, Integer> unsubscribedTradeCounts = new ConcurrentHashMap<>();
    /**
     * Time of the last flush; starting at 0 lets the first pending counts log as soon as the clock
     * passes the interval.
     */
    private long lastLogNanos = 0L;

    private final static long logIntervalNanos =
                                               TimeUnit.SECONDS.toNanos(5);

    public UnsubscribedEventFilter(Layer1ApiProvider provider) {
        super(provider);
    }

    @Override
    public final void onInstrumentAdded(String instrumentAlias, InstrumentInfo instrumentInfo) {
        subscribedAliases.add(instrumentAlias);
        super.onInstrumentAdded(instrumentAlias, instrumentInfo);
    }

    @Override
    public final void onInstrumentRemoved(String instrumentAlias) {
        subscribedAliases.remove(instrumentAlias);
        super.onInstrumentRemoved(instrumentAlias);
    }

    @Override
    public final void onDepth(String instrumentAlias, boolean isBid, int price, int size) {

        // Flushing on every event means pending counts still get logged even when later events all
        // belong to subscribed aliases.
        flushUnsubscribedWarnings();

        if (subscribedAliases.contains(instrumentAlias)) {
            super.onDepth(instrumentAlias, isBid, price, size);
        } else{
            incrementCount(instrumentAlias, unsubscribedDepthCounts);
            // This second flush logs the count just added at once if the interval has already
            // passed.
            flushUnsubscribedWarnings();
        }
    }

    @Override
    public final void onTrade(String instrumentAlias, double price, int size, TradeInfo tradeInfo) {

        flushUnsubscribedWarnings();

        if (subscribedAliases.contains(instrumentAlias)) {
            super.onTrade(instrumentAlias, price, size, tradeInfo);
        } else{
            incrementCount(instrumentAlias, unsubscribedTradeCounts);
            flushUnsubscribedWarnings();
        }
    }

    private static void incrementCount(String alias, Map<String, Integer> map) {
        // The first stray event for an alias stores 1, and each later one adds 1.
        map.put(alias, map.getOrDefault(alias, 0) + 1);

    }

    private void flushUnsubscribedWarnings() {
        // When both maps are empty there is nothing to log, so the clock is not read.
        if (unsubscribedDepthCounts.size() + unsubscribedTradeCounts.size() > 0) {
            long now = NanoClock.currentTimeNanos();
            // Example: with lastLogNanos at 10 s, stray events before 15 s only accumulate, and
            // the first event after 15 s logs and clears both maps.
            if (now - logIntervalNanos > lastLogNanos) {
                for (Map.Entry<String, Integer> depthEntry : unsubscribedDepthCounts.entrySet()) {
                    Log.warn("onDepth for alias " + depthEntry.getKey() + " while it's not subscribed (" + depthEntry.getValue() + ")");
                }
                unsubscribedDepthCounts.clear();
                for (Map.Entry<String, Integer> tradeEntry : unsubscribedTradeCounts.entrySet()) {
                    Log.warn("onTrade for alias " + tradeEntry.getKey() + " while it's not subscribed (" + tradeEntry.getValue() + ")");
                }
                unsubscribedTradeCounts.clear();
                lastLogNanos = now;
            }
        }
    }
}

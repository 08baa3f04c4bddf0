/*
 * Drops depth and trade events for aliases that are not currently added, that is, outside the span
 * from onInstrumentAdded to onInstrumentRemoved. It counts the drops per alias and event kind. The
 * counts are logged as warnings at most once per five seconds and then reset, so a stream of stray
 * events gives periodic summaries instead of one line per event.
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

public class UnsubscribedEventCounter extends Layer1ApiRelay {
    private static final long reportIntervalNanos = TimeUnit.SECONDS.toNanos(5);

    private final HashSet<String> subscribedAliases = new HashSet<>();
    private final Map<String, Integer> depthWithoutSubscription = new ConcurrentHashMap<>();
    private final Map<String, Integer> tradeWithoutSubscription = new ConcurrentHashMap<>();
    
    /**
     * Starting at zero lets the first non-empty check report at once, as long as the clock reads
     * more than five seconds.
     */
    private long lastReportNanos = 0;

    public UnsubscribedEventCounter(Layer1ApiProvider provider) {
        super(provider);
    }

    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        subscribedAliases.add(alias);
        super.onInstrumentAdded(alias, instrumentInfo);
    }

    @Override
    public void onInstrumentRemoved(String alias) {
        subscribedAliases.remove(alias);
        super.onInstrumentRemoved(alias);
    }

    @Override
    public void onDepth(String alias, boolean isBid, int price, int size) {
        // Checked before the subscription test so that leftover counts still get reported while
        // only subscribed events arrive. It is checked again after a drop so the new count can go
        // out once the interval has passed.
        reportUnsubscribedIfDue();
        if (!subscribedAliases.contains(alias)) {
            countUnsubscribed(alias, depthWithoutSubscription);
            reportUnsubscribedIfDue();
            return;
        }
        super.onDepth(alias, isBid, price, size);
    }

    @Override
    public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
        reportUnsubscribedIfDue();
        if (!subscribedAliases.contains(alias)) {
            countUnsubscribed(alias, tradeWithoutSubscription);
            reportUnsubscribedIfDue();
            return;
        }
        super.onTrade(alias, price, size, tradeInfo);
    }

    private void countUnsubscribed(String alias, Map<String, Integer> map) {
        map.put(alias, map.getOrDefault(alias, 0) + 1);
    }

    private void reportUnsubscribedIfDue() {
        // With both maps empty, the clock is not read at all.
        if (depthWithoutSubscription.size() + tradeWithoutSubscription.size() > 0) {
            long current = NanoClock.currentTimeNanos();
            if (current - reportIntervalNanos > lastReportNanos) {
                for (Map.Entry<String, Integer> entry: depthWithoutSubscription.entrySet()) {
                    Log.warn("onDepth for alias " + entry.getKey() + " while it's not subscribed (" + entry.getValue() + ")");
                }
                
                // Clearing after logging restarts each count, so every warning shows the drops
                // since the previous report.
                depthWithoutSubscription.clear();
                
                for (Map.Entry<String, Integer> entry: tradeWithoutSubscription.entrySet()) {
                    Log.warn("onTrade for alias " + entry.getKey() + " while it's not subscribed (" + entry.getValue() + ")");
                }
                
                tradeWithoutSubscription.clear();

                lastReportNanos = current;
            }
        }
    }
}

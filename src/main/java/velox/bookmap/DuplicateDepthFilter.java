/*
 * Drops depth updates that repeat the level already recorded at the same price for an instrument,
 * and forwards all other updates down the relay chain. The shared state is a per-key map from
 * price to the last OrderLevel. onDepth reads and updates it, while instrument add, instrument
 * removal and unsubscribe clear it. The key is the alias, with the source provider's programmatic
 * name appended when that option is on and onUserMessage has seen a ProviderSelectorMessage.
 */
package velox.bookmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.layers.Layer1ApiRelay;
import velox.api.layer1.providers.data.ProviderSelectorMessage;

public class DuplicateDepthFilter extends Layer1ApiRelay {

    /**
     * The outer key is the possibly suffixed alias. The inner map is keyed by price only, so bid
     * and ask updates at one price share one slot.
     */
    private final Map<String, Map<Integer, OrderLevel>> depthByAlias = new ConcurrentHashMap<>();

    /**
     * Counts suppressed duplicates per key, only while warnOnDuplicates is set, and is reset after
     * each warning.
     */
    private final Map<String, Integer> duplicateCounts = new ConcurrentHashMap<>();
    private ProviderSelectorMessage sourceSelector = null;
    private final boolean appendSourceSuffix;
    private final boolean warnOnDuplicates;

    public DuplicateDepthFilter(Layer1ApiProvider provider, boolean appendSourceSuffix, boolean warnOnDuplicates) {
        super(provider);
        this.appendSourceSuffix = appendSourceSuffix;
        this.warnOnDuplicates = warnOnDuplicates;
    }

    @Override
    public void onDepth(String alias, boolean isBid, int price, int size) {
        String key = withSourceSuffix(alias);
        Map<Integer, OrderLevel> levels = depthByAlias.get(key);
        if (levels == null) {
            levels = new ConcurrentHashMap<>();
            depthByAlias.put(key, levels);
        }
        OrderLevel level = new OrderLevel("", isBid, price, size);
        boolean forward = true;
        // A price with no entry compares unequal, so the first update at each price is stored and
        // forwarded.
        if (level.equals(levels.get(price))) {
            forward = false;
            if (warnOnDuplicates) {
                Integer count = duplicateCounts.getOrDefault(key, 0);
                // The count starts at 0 and grows by one per duplicate. Once 1001 duplicates are
                // stored, the next one warns and resets the count, so a warning comes every 1002
                // duplicates.
                if (count > 1000) {
                    Log.warn("onDepth duplicated more than 1000 times for \"" + key + "\", from " + provider.getSource());
                    duplicateCounts.remove(key);
                } else {
                    duplicateCounts.put(key, count + 1);
                }
            }
        } else {
            levels.put(price, level);
        }
        if (forward) {
            // The caller's alias is forwarded unchanged; the suffix is used only for the local
            // keys.
            super.onDepth(alias, isBid, price, size);
        }
    }

    @Override
    public void unsubscribe(String alias) {
        String key = withSourceSuffix(alias);
        depthByAlias.remove(key);
        duplicateCounts.remove(key);
        super.unsubscribe(alias);
    }

    private String withSourceSuffix(String alias) {
        if (appendSourceSuffix && sourceSelector != null && sourceSelector.sourceProviderType != null) {
            alias = alias + "@" + sourceSelector.sourceProviderType.getProgrammaticName();
        }
        return alias;
    }

    @Override
    public void onUserMessage(Object o) {
        if (o instanceof ProviderSelectorMessage) {
            sourceSelector = (ProviderSelectorMessage) o;
        }
        super.onUserMessage(o);
    }

    @Override
    public void onInstrumentRemoved(String alias) {
        String key = withSourceSuffix(alias);
        depthByAlias.remove(key);
        duplicateCounts.remove(key);
        super.onInstrumentRemoved(alias);
    }

    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        String key = withSourceSuffix(alias);
        // Clearing here means a re-added instrument starts from an empty cache, so its first
        // update at every price is forwarded again.
        depthByAlias.remove(key);
        duplicateCounts.remove(key);
        super.onInstrumentAdded(alias, instrumentInfo);
    }

}

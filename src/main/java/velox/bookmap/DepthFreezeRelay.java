/*
 * While an alias has an entry in the frozen map, each depth update for it is stored in per-side
 * price-to-size maps and not passed on. A FreezeRequest user message adds or removes that entry.
 * Removing it replays the stored asks and then the stored bids downstream. Expiry is checked only
 * when a depth update for that alias arrives, and an expired freeze then goes through the same
 * unfreeze path. FreezeRequest messages are consumed here, and any other user message passes
 * through.
 */
package velox.bookmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;
import velox.api.layer1.layers.Layer1ApiRelay;

/**
 * Holds back depth updates of frozen instruments and replays the latest levels once the instrument is unfrozen
 * (either explicitly or when the freeze expires).
 */
public final class DepthFreezeRelay extends Layer1ApiRelay {
    
    /**
     * User message that freezes or unfreezes one alias. The two-argument form uses Long.MAX_VALUE
     * as the expiry, which the strict less-than check in onDepth can never pass.
     */
    public static final class FreezeRequest {
        public final String alias;
        public final boolean frozen;
        public final long expiresAt;
        
        public FreezeRequest(String alias, boolean frozen, long expiresAt) {
            this.alias = alias;
            this.frozen = frozen;
            this.expiresAt = expiresAt;
        }
        
        public FreezeRequest(String alias, boolean frozen) {
            this(alias, frozen, Long.MAX_VALUE);
        }
    }
    
    final class FrozenInstrument {
        /**
         * Bids are ordered highest price first, so the replay walks each side from the best level
         * outward. A later update at the same price overwrites the earlier size, so only the
         * latest size per level is replayed.
         */
        TreeMap<Integer, Integer> bids = new TreeMap<>(Collections.reverseOrder());
        TreeMap<Integer, Integer> asks = new TreeMap<>();
        String alias;
        /**
         * Time when filter will be removed
         */
        long expiresAt;
        
        public FrozenInstrument(FreezeRequest request) {
            this.alias = request.alias;
            this.expiresAt = request.expiresAt;
        }
    }
    
    private final HashMap<String, FrozenInstrument> frozenInstruments = new HashMap<>();

    public DepthFreezeRelay(Layer1ApiProvider p) {
        super(p);
    }
    
    @Override
    public final void onDepth(String alias, boolean isBid, int price, int size) {
        final FrozenInstrument frozen = frozenInstruments.get(alias);
        
        if (frozen == null) {
            super.onDepth(alias, isBid, price, size);
            return;
        }
        
        (isBid ? frozen.bids : frozen.asks).put(price, size);
        
        // Checked after storing, so the update that triggers expiry is included in the replay. An
        // expired freeze with no further depth for the alias stays frozen until an explicit
        // unfreeze.
        if (frozen.expiresAt < getCurrentTime()) {
            onUserMessage(new FreezeRequest(frozen.alias, false));
        }
    }
    
    @Override
    public final void onUserMessage(Object data) {
        if (data instanceof FreezeRequest) {
            FreezeRequest r = (FreezeRequest) data;
            String alias = r.alias;
            
            if (r.frozen) {
                // A second freeze keeps the first entry, with its stored levels and its original
                // expiry.
                FrozenInstrument old = frozenInstruments.putIfAbsent(alias, new FrozenInstrument(r));
                if (old != null) {
                    Log.warn("Depth was frozen twice for " + alias);
                }
            } else {
                FrozenInstrument old = frozenInstruments.remove(alias);
                if (old == null) {
                    Log.warn("unfreezing instrument that was not frozen: " + alias);
                } else {
                    for (Map.Entry<Integer, Integer> e : old.asks.entrySet())
                        super.onDepth(alias, false, e.getKey(), e.getValue());
                    for (Map.Entry<Integer, Integer> e : old.bids.entrySet())
                        super.onDepth(alias, true, e.getKey(), e.getValue());
                }
            }
        } else {
            super.onUserMessage(data);
        }
    }
}

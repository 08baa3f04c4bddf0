/*
 * Rewrites each instrument's tick size (pips) and size multiplier to configured targets and
 * converts every depth and trade event into the new units. When an instrument is added, a
 * per-alias ScaledInstrument is built from the real and target values, and the instrument is
 * republished with the targets. Later depth and trade callbacks for that alias are routed through
 * that object. Depth levels are kept in an OrderByOrderBook keyed by original level, so several
 * original levels that land on one scaled level are published as a single size.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.Map;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.Layer1ApiRelay;
import velox.api.layer1.layers.utils.OrderByOrderBook;

public class ScaledInstrumentRelay extends Layer1ApiRelay {
    /**
     * Target pips per alias. The key "*" gives a default for aliases that have no entry of their
     * own; the size map below follows the same rule.
     */
    private final Map<String, Double> pipOverrides;
    private final Map<String, Double> sizeOverrides;

    /**
     * Rescales prices and sizes of one instrument from its real pips and size multiplier to the overridden ones,
     * aggregating depth updates that fall onto the same scaled price level.
     */
    class ScaledInstrument {
        final String alias;
        final double priceScale;
        final double sizeScale;

        OrderByOrderBook orderBook = new OrderByOrderBook();

        public ScaledInstrument(String alias, double realPips, double targetPips, double realSizeMultiplier,
                double targetSizeMultiplier) {
            this.alias = alias;
            // Multiplying an incoming price by this gives the price in target ticks. For example,
            // real pips 0.25 and target 1.0 give 0.25, so level 17 becomes 4.25 before rounding.
            priceScale = realPips / targetPips;
            // Sizes are multiplied by this: a target multiplier of 10 over a real one of 1 turns a
            // size of 3 into 30.
            sizeScale = targetSizeMultiplier / realSizeMultiplier;
        }

        /**
         * True floors the scaled price and false ceils it. handleDepth passes isBid, so the 4.25
         * above becomes 4 for a bid and 5 for an ask. The result is capped at Integer.MAX_VALUE /
         * 2 - 1.
         */
        private int toScaledPrice(boolean roundedUp, double p) {
            return (int) Math.min(
                    Math.round(
                            roundedUp
                                    ? Math.floor(p * priceScale)
                                    : Math.ceil(p * priceScale)),
                    Integer.MAX_VALUE / 2 - 1
            );
        }

        private int toScaledSize(long s) {
            // Ceiling keeps a small positive scaled size from vanishing (0.3 becomes 1). The cap
            // of one billion comes before the int cast.
            return (int) Math.min(Math.round(Math.ceil(s * sizeScale)), 1000 * 1000 * 1000);
        }

        public void handleDepth(boolean isBid, int unscaledPrice, int size) {
            // Unique key per original level and side, e.g. a bid at 17 gives 35 and an ask at 17
            // gives 34. Each original level is therefore a separate entry in the book, even when
            // several share newId.
            long id = 2L * unscaledPrice + (isBid ? 1 : 0);
            int newId = toScaledPrice(isBid, unscaledPrice);
            long newSize;
            
            // A zero size deletes the original level. Whatever the book returns is published as
            // the size at the scaled level. Deleting an unknown level yields -1, and nothing is
            // sent.
            if (size == 0) {
                if (orderBook.hasOrder(id)) {
                    newSize = orderBook.removeOrder(id);
                } else {
                    newSize = -1;
                }
            } else if (orderBook.hasOrder(id)) {
                newSize = orderBook.updateOrder(id, newId, size).toSize;
            } else {
                newSize = orderBook.addOrder(id, isBid, newId, size);
            }
            
            int scaledSize = toScaledSize(newSize);
            // The size computed from -1 is discarded here.
            if (newSize != -1) {
                ScaledInstrumentRelay.super.onDepth(alias, isBid, newId, scaledSize);
            }
        }
        
        public void handleTrade(double unscaledPrice, int size, TradeInfo tradeInfo) {
            // A bid-aggressor trade passes false, so its price is ceiled; any other trade is
            // floored.
            ScaledInstrumentRelay.super.onTrade(alias,
                    toScaledPrice(!tradeInfo.isBidAggressor, unscaledPrice),
                    toScaledSize(size),
                    tradeInfo);
        }
    }

    private final Map<String, ScaledInstrument> instruments = new HashMap<>();

    public ScaledInstrumentRelay(Layer1ApiProvider provider,
            Map<String, Double> pipOverrides,
            Map<String, Double> sizeOverrides) {
        super(provider);
        this.pipOverrides = pipOverrides;
        this.sizeOverrides = sizeOverrides;
    }

    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        final double realPips = instrumentInfo.pips;
        // Lookup order is the alias entry, then "*", then the instrument's own pips. The last
        // gives a scale of 1, leaving prices unchanged.
        double targetPips = pipOverrides.getOrDefault(alias, pipOverrides.getOrDefault("*", realPips));
        final double realSizeMultiplier = instrumentInfo.sizeMultiplier;
        final double targetSizeMultiplier = sizeOverrides.getOrDefault(alias, sizeOverrides.getOrDefault("*", realSizeMultiplier));
        ScaledInstrument scaledInstrument = new ScaledInstrument(alias, realPips, targetPips, realSizeMultiplier, targetSizeMultiplier);
        instruments.put(alias, scaledInstrument);

        // Upper layers receive the target pips and size multiplier, matching the units of the
        // rescaled events.
        super.onInstrumentAdded(
                alias,
                new InstrumentInfo(instrumentInfo.symbol, instrumentInfo.exchange, instrumentInfo.type,
                        targetPips,
                        instrumentInfo.multiplier, instrumentInfo.fullName, instrumentInfo.isFullDepth,
                        targetSizeMultiplier));
    }

    @Override
    public void onDepth(String alias, boolean isBid, int price, int size) {
        // The alias must have been added first; otherwise get returns null and this throws a
        // NullPointerException. onTrade has the same requirement.
        instruments.get(alias).handleDepth(isBid, price, size);
    }

    @Override
    public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
        instruments.get(alias).handleTrade(price, size, tradeInfo);
    }
}

/*
 * Rescales each instrument's price grid and size units before passing events up the relay chain.
 * onInstrumentAdded must run first for an alias: it picks the new pips and size multiplier, stores
 * a ScaledInstrument holding the ratios and an order book, and forwards a rewritten
 * InstrumentInfo. onDepth and onTrade then look that ScaledInstrument up by alias, round prices to
 * the new grid and sizes by the multiplier ratio. Depth updates pass through the per-instrument
 * order book, whose returned size is what gets scaled and forwarded.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.Map;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.Layer1ApiRelay;
import velox.api.layer1.layers.utils.OrderByOrderBook;

/**
 * Layer that does by-price and by-size resampling of the whole orderbook.
 * <ol>
 * <li>Prices are modified (rounded up or down, dependent on {@link TradeInfo#isBidAggressor}
 * and 'isBid' parameter in {@link #onDepth}).</li>
 * <li>quantities are modified, according to the given ratio</li>
 * </ol>
 */
public final class ScalingLayer extends Layer1ApiRelay {

    private final Map<String, Double> pipsOverrides;
    private final Map<String, Double> sizeMultipliers;

    /**
     * @see ScaledInstrument
     */
    private final Map<String, ScaledInstrument> scaledInstruments = new HashMap<>();

    /**
     * Instance built using given API provider.
     *
     * @param provider api provider to use
     */
    public ScalingLayer(Layer1ApiProvider provider, Map<String, Double> pipsOverrides, Map<String, Double> sizeMultipliers) {
        super(provider);
        this.pipsOverrides = pipsOverrides;
        this.sizeMultipliers = sizeMultipliers;
    }

    @Override
    public final void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        // Lookup order is the alias entry, then the "*" entry, then the instrument's own pips;
        // e.g. overrides {"*": 0.5} with no alias key give 0.5.
        double newPips = pipsOverrides.getOrDefault(alias, pipsOverrides.getOrDefault("*", instrumentInfo.pips));
        double oldMultiplier = instrumentInfo.sizeMultiplier;
        double newMultiplier = sizeMultipliers.getOrDefault(alias, sizeMultipliers.getOrDefault("*", oldMultiplier));
        scaledInstruments.put(alias, new ScaledInstrument(alias, instrumentInfo.pips,
                newPips, oldMultiplier, newMultiplier));
        super.onInstrumentAdded(alias, new InstrumentInfo(instrumentInfo.symbol,
                instrumentInfo.exchange,
                instrumentInfo.type,
                newPips,
                instrumentInfo.multiplier,
                instrumentInfo.fullName,
                instrumentInfo.isFullDepth,
                newMultiplier
        ));
    }

    @Override
    public final void onDepth(String alias, boolean isBid, int price, int size) {
        ScaledInstrument scaledInstrument = scaledInstruments.get(alias);
        // Throws NullPointerException if onInstrumentAdded was not called for this alias.
        alias = scaledInstrument.symbol;

        // Packs the original price and side into one key: price 100 gives 201 for a bid and 200
        // for an ask.
        long id = ((long) price << 1) + (isBid ? 1 : 0);
        long newSize;
        int newPrice = scaledInstrument.roundPrice(isBid, price);
        // Removing an order that the book does not hold yields -1, which suppresses forwarding
        // below.
        if (size == 0) {
            // deleting the order
            newSize = scaledInstrument.orderBook.hasOrder(id) ?
                    scaledInstrument.orderBook.removeOrder(id) :
                    -1;
        } else {
            if (scaledInstrument.orderBook.hasOrder(id)) {
                // update without changing the order id
                newSize = scaledInstrument.orderBook.updateOrder(id, newPrice, size).toSize;
            } else {
                // brand new order id
                newSize = scaledInstrument.orderBook.addOrder(id, isBid, newPrice, size);
            }
        }

        // Also computed for the -1 marker, but only sent when the book produced a real size.
        int summedSize = scaledInstrument.roundSize(newSize);
        if (newSize != -1) {
            super.onDepth(alias, isBid, newPrice, summedSize);
        }
    }

    @Override
    public final void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
        ScaledInstrument scaledInstrument = scaledInstruments.get(alias);
        alias = scaledInstrument.symbol;
        // A bid-aggressor trade is rounded as an ask (ceiling), any other as a bid (floor).
        double newPrice = scaledInstrument.roundPrice(!tradeInfo.isBidAggressor, price);
        int summedSize = scaledInstrument.roundSize(size);
        super.onTrade(alias, newPrice, summedSize, tradeInfo);
    }

    final class ScaledInstrument {
        /**
         * Alias of the instrument being scaled
         */
        final String symbol;

        /**
         * Old-to-new price and size ratios
         */
        private double priceScale, sizeScale;

        OrderByOrderBook orderBook = new OrderByOrderBook();

        public ScaledInstrument(String symbol, double oldPips, double newPips, double oldMultiplier, double newMultiplier) {
            this.symbol = symbol;
            // pips are multipliers, so they are inversed
            this.priceScale = oldPips / newPips;
            this.sizeScale = newMultiplier / oldMultiplier;
        }

        int roundPrice(boolean isBid, double price) {
            price *= priceScale;
            price = isBid ? Math.floor(price) : Math.ceil(price);
            return (int) Math.round(price);
        }

        int roundSize(long size) {
            // Ceiling keeps small nonzero sizes visible: size 3 with scale 0.1 gives 1. The cap at
            // 1e9 keeps the int cast from overflowing.
            long summed = Math.round(Math.ceil(size * sizeScale));
            return (int) Math.min(summed, 1000000000L);
        }

    }

}

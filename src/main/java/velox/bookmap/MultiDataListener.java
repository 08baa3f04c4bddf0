/*
 * Passes trade, depth and market mode callbacks on to each listener in a list, in list order, with
 * the arguments unchanged.
 */
package velox.bookmap;

import java.util.List;

import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.data.MarketMode;
import velox.api.layer1.data.TradeInfo;

public class MultiDataListener implements Layer1ApiDataListener {

    /**
     * Held by reference, not copied, so the caller can change the recipients later; a listener
     * that throws ends the loop, and the listeners after it miss that callback.
     */
    private final List<Layer1ApiDataListener> listeners;

    public MultiDataListener(List<Layer1ApiDataListener> listeners) {
        this.listeners = listeners;
    }

    @Override
    public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
        listeners.forEach(l -> l.onTrade(alias, price, size, tradeInfo));
    }

    @Override
    public void onDepth(String alias, boolean isBid, int price, int size) {
        listeners.forEach(l -> l.onDepth(alias, isBid, price, size));
    }

    @Override
    public void onMarketMode(String alias, MarketMode marketMode) {
        listeners.forEach(l -> l.onMarketMode(alias, marketMode));
    }

}

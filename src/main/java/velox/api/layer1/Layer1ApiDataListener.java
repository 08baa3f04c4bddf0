package velox.api.layer1;

import velox.api.layer1.activation.Layer1ApiPublic;
import velox.api.layer1.data.MarketMode;
import velox.api.layer1.data.TradeInfo;

/**
 * Market depth listener.
 *
 */
@Layer1ApiPublic
public interface Layer1ApiDataListener {
    /**
     * @param tradeInfo  analyzed details about the trade
     */
    void onTrade(String alias, double price, int size, TradeInfo tradeInfo);
    
    /**
     * @param price price level
     * @param size volume at this level, set to 0 if the level was deleted
     */
    void onDepth(String alias, boolean isBid, int price, int size);
    
    void onMarketMode(String alias, MarketMode marketMode);
}

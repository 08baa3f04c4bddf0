package velox.api.layer1;

import velox.api.layer1.activation.Layer1ApiPublic;
import velox.api.layer1.data.MarketMode;
import velox.api.layer1.data.TradeInfo;

@Layer1ApiPublic
public interface Layer1ApiDataAdapter extends Layer1ApiDataListener {
    @Override
    default void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {}
    
    @Override
    default void onDepth(String alias, boolean isBid, int price, int size) {}
    
    @Override
    default void onMarketMode(String alias, MarketMode marketMode) {}
}

/*
 * Data listener for one subscribed instrument: trades and market-mode changes pass straight to the
 * delegate. Depth updates are not forwarded directly; they are fed into the instrument's
 * DepthBook2, whose callback then broadcasts them to the provider's data listeners.
 */
package velox.bookmap;

import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.data.MarketMode;
import velox.api.layer1.data.TradeInfo;

final class BookDataListener implements Layer1ApiDataListener {
   private Layer1ApiDataListener delegate;
   private BaseTradingProvider.SubscribedInstrument subscribed;

   BookDataListener(CedroCrystalProvider provider, Layer1ApiDataListener delegate,
         BaseTradingProvider.SubscribedInstrument subscribed) {
      this.delegate = delegate;
      this.subscribed = subscribed;
   }

   @Override
   public final void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
      delegate.onTrade(alias, price, size, tradeInfo);
   }

   /**
    * The alias argument is ignored; the instrument comes from the SubscribedInstrument given at
    * construction.
    */
   @Override
   public final void onDepth(String alias, boolean isBid, int price, int size) {
      DepthBook2 depthBook;
      (depthBook = this.subscribed.depthHandler).onUpdate(isBid, price, size);
   }

   @Override
   public final void onMarketMode(String alias, MarketMode marketMode) {
      delegate.onMarketMode(alias, marketMode);
   }
}

package velox.bookmap;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import velox.api.layer1.data.TradeInfo;

final class ExpiringTradeBuffer extends TradeListener2 {
   private List<TradeHistory.TradeEvent> depthEvents = new ArrayList<>();
   private List<TradeHistory.DirectTradeEvent> tradeEvents = new ArrayList<>();
   private double priceOffset;
   private LocalDateTime expiry;
   private DataEventHandler subscription;
   private SubscriptionInstrumentListener parentListener;

   ExpiringTradeBuffer(SubscriptionInstrumentListener parentListener, double tickSize, LocalDateTime expiry, DataEventHandler subscription) {
      this.parentListener = parentListener;
      this.priceOffset = tickSize;
      this.expiry = expiry;
      this.subscription = subscription;
   }

   @Override
   public final String getAlias() {
      return this.parentListener.task.alias;
   }

   // Trades later than the reference time go out live; earlier ones are buffered
   @Override
   public final void onTrade(String alias, double price, int size, boolean isBid, boolean aggressive, LocalDateTime time) {
      BaseTradingProvider.SubscribedInstrument subscribedInstrument = this.parentListener.task.provider.subscriptions
                                                                            .get(alias);
      boolean isBidAggressor = aggressive ? isBid : subscribedInstrument.depthHandler.isCloserToBid(price);
      boolean isExecutionStart = subscribedInstrument.tradeHandler
            .processTrade(ThreadUtils.normalizePrice(price, this.priceOffset), null, isBidAggressor, false);
      if (time.isAfter(this.expiry)) {
         this.onClear();
         TradeInfo tradeInfo = new TradeInfo(false, isBidAggressor, isExecutionStart, false);
         this.subscription.onTradeUpdate(price, size, isBid, aggressive);
         this.parentListener.task.provider.dataListener
               .onTrade(StringUtils.upperCase(alias), ThreadUtils.normalizePrice(price, this.priceOffset), size, tradeInfo);
      } else {
         int type = aggressive ? (isBid ? 1 : -1) : 0;
         TradeHistory.TradeEvent event = new TradeHistory.TradeEvent(
               TimeUnit.MILLISECONDS.toNanos(time.atZone(CedroCrystalProvider.exchangeZone).toInstant().toEpochMilli()),
               ThreadUtils.normalizePrice(price, this.priceOffset), size, type);
         this.depthEvents.add(event);
      }

   }

   @Override
   public final void onClear() {
      if (this.depthEvents.size() != 0 || this.tradeEvents.size() != 0) {
         this.depthEvents.toArray(new TradeHistory.TradeEvent[this.depthEvents.size()]);
         this.tradeEvents.toArray(new TradeHistory.DirectTradeEvent[0]);
         this.depthEvents.clear();
         this.tradeEvents.clear();
      }

   }
}

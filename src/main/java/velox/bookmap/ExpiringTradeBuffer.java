/*
 * Buffers one subscription's trades until a cutoff time and then streams them live. Each trade
 * updates the instrument's trade handler. Trades at or before the cutoff collect in a list. That
 * list goes to the admin listener as one HistoricalData message when onTradeEnd runs or the first
 * later trade arrives. Later trades notify the strategy listener and go to the data listener.
 */
package velox.bookmap;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import velox.api.layer1.data.TradeInfo;

final class ExpiringTradeBuffer extends AbstractTradeListener {
   private List<HistoricalData.TradeEvent> depthEvents = new ArrayList<>();
   private List<HistoricalData.DirectTradeEvent> tradeEvents = new ArrayList<>();
   /**
    * Tick size passed to ThreadUtils.normalizePrice for every buffered or forwarded price.
    */
   private double priceOffset;
   private LocalDateTime expiry;
   private StrategyListener subscription;
   private SubscriptionInstrumentListener parentListener;

   ExpiringTradeBuffer(SubscriptionInstrumentListener parentListener, double tickSize, LocalDateTime expiry, StrategyListener subscription) {
      this.parentListener = parentListener;
      this.priceOffset = tickSize;
      this.expiry = expiry;
      this.subscription = subscription;
   }

   @Override
   public final String getName() {
      return this.parentListener.task.alias;
   }

   // Trades later than the reference time go out live; earlier ones are buffered
   @Override
   public final void onTrade(String alias, double price, int size, boolean isBid, boolean aggressive, String eventType, LocalDateTime time) {
      BaseTradingProvider.SubscribedInstrument subscribedInstrument = this.parentListener.task.provider.subscriptions
                                                                            .get(alias);
      // A non-aggressive trade carries no side from the feed, so the aggressor is inferred from
      // the instrument's depth handler at this price.
      boolean isBidAggressor = aggressive ? isBid : subscribedInstrument.depthHandler.isBidAggressor(price);
      boolean isExecutionStart = subscribedInstrument.tradeHandler
            .processTrade(ThreadUtils.normalizePrice(price, this.priceOffset), null, isBidAggressor, false);
      // A trade stamped exactly at the expiry is still buffered, because isAfter is strict.
      if (time.isAfter(this.expiry)) {
         // Flushing first delivers the buffered history ahead of the first live trade.
         this.onTradeEnd(alias);
         TradeInfo tradeInfo = new TradeInfo(false, isBidAggressor, isExecutionStart, false);
         this.subscription.onOrderPlaced(price, size, isBid, aggressive);
         this.parentListener.task.provider.dataListener
               .onTrade(StringUtils.upperCase(alias), ThreadUtils.normalizePrice(price, this.priceOffset), size, tradeInfo);
      } else {
         // An aggressive bid gives 1, an aggressive ask gives -1 and a passive trade gives 0; for
         // example, aggressive=true with isBid=false gives -1.
         int type = aggressive ? (isBid ? 1 : -1) : 0;
         // The timestamp is epoch milliseconds in the exchange zone scaled to nanoseconds, so
         // 1,500 ms becomes 1,500,000,000 ns.
         HistoricalData.TradeEvent event = new HistoricalData.TradeEvent(
               TimeUnit.MILLISECONDS.toNanos(time.atZone(CedroCrystalProvider.exchangeZone).toInstant().toEpochMilli()),
               ThreadUtils.normalizePrice(price, this.priceOffset), size, type);
         this.depthEvents.add(event);
      }

   }

   @Override
   public final void onTradeEnd(String alias) {
      // When both lists are empty, no message is sent.
      if (this.depthEvents.size() != 0 || this.tradeEvents.size() != 0) {
         this.parentListener.task.provider.adminListener.onUserMessage(new HistoricalData(StringUtils.upperCase(alias),
               this.depthEvents.toArray(new HistoricalData.TradeEvent[this.depthEvents.size()]),
               this.tradeEvents.toArray(new HistoricalData.DirectTradeEvent[0]), new HistoricalData.DepthEvent[0],
               new HistoricalData.MarketModeEvent[0], new HistoricalData.BboHistoryEvent[0],
               new ThreadUtils.ResetPointsPanelHolder[0], null));
         // Clearing after sending stops the same events from going out again on a later flush.
         this.depthEvents.clear();
         this.tradeEvents.clear();
      }

   }
}

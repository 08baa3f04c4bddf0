/*
 * Decides the outcome of one pending subscription from the instrument replies. An all-zero event
 * or a reset rejects the instrument. Instrument details complete it: the instrument is registered
 * and announced, the book and trade streams are requested, and an IcebergOrderBook and an
 * ExpiringTradeBuffer are wired into the provider's registries. In each of these branches the
 * listener first removes itself from pendingInstruments, and each branch acts only while active.
 * onLevel forwards the previous-day OHLC bar, in ticks, as an admin user message whether or not
 * the listener is active.
 */
package velox.bookmap;

import java.time.LocalDateTime;

import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.data.SystemTextMessageType;

final class SubscriptionInstrumentListener extends AbstractOrderListener {
   final SubscribeTask task;

   SubscriptionInstrumentListener(SubscribeTask task) {
      this.task = task;
   }

   @Override
   public final String getName() {
      return this.task.alias;
   }

   @Override
   public final void onEvent(String first, String second) {
      // Rejects only when both strings consist solely of '0' characters or are empty, e.g. "000"
      // and "0"; "0010" does not match.
      if (this.active && first.replaceAll("0", "").length() == 0
          && second.replaceAll("0", "").length() == 0) {
         this.task.provider.pendingInstruments.removeHandler(this);
         this.task.provider.adminListener
               .onSystemTextMessage("Can't add inactive instrument: " + this.task.symbol,
                     SystemTextMessageType.UNCLASSIFIED);
         task.provider.instrumentListener
               .onInstrumentNotFound(task.symbol, "default", task.type);
      }

   }

   @Override
   public final void onReset() {
      if (this.active) {
         this.task.provider.pendingInstruments.removeHandler(this);
         this.task.provider.adminListener
               .onSystemTextMessage("Subscribed to expired instrument: " + this.task.symbol,
                     SystemTextMessageType.UNCLASSIFIED);
         task.provider.instrumentListener
               .onInstrumentNotFound(task.symbol, "default", task.type);
      }

   }

   @Override
   public final void onOrder(double tickSize, double pointValue, String currency,
         int priceDigits, int sizeDigits, String instrumentType, LocalDateTime expiry) {
      if (this.active) {

         task.provider.pendingInstruments
               .removeHandler(this);
         CedroInstrumentInfo instrument = new CedroInstrumentInfo(task.alias, "", tickSize,
               pointValue, currency, priceDigits, sizeDigits, instrumentType);
         // The instrument is stored in subscriptions before the book and trade streams are
         // requested, because ExpiringTradeBuffer and the depth handling look it up there.
         BaseTradingProvider.SubscribedInstrument subscribedInstrument = task.provider.new SubscribedInstrument(task.alias,
               instrument);
         task.provider.subscriptions.put(
               task.alias, subscribedInstrument);
         task.provider.instrumentListener.onInstrumentAdded(task.alias, instrument);

         task.provider.connection.enqueueRestorable(MessageType.BOOK_QUOTE.createSubscribe(task.alias), true);
         final Layer1ApiDataListener subscriptionInstrumentDataListener = new BookDataListener(task.provider,
               task.provider.dataListener, subscribedInstrument);

         IcebergOrderBook quoteStream = new IcebergOrderBook(task.alias, tickSize, subscriptionInstrumentDataListener,
               task.provider.adminListener, (icebergAlias, isBid, icebergPrice, icebergSize) -> {
            IcebergInfo icebergInfo = new IcebergInfo(icebergAlias, isBid, icebergSize, ThreadUtils.normalizePrice(icebergPrice, tickSize));
            task.provider.adminListener.onUserMessage(icebergInfo);
         });
         StrategyListener orderBook = quoteStream.createUpdater();

         this.task.provider.subscriptionRegistry.register(orderBook);

         this.task.provider.connection.enqueueRestorable(MessageType.QUOTE_TRADE.createSubscribe(task.alias), true);
         // The instrument's expiry is the reference time: trades after it go out live, earlier
         // ones are buffered.
         AbstractTradeListener tradeListener = new ExpiringTradeBuffer(this, tickSize, expiry, orderBook);
         this.task.provider.tradeRegistry.register(tradeListener);
      }

   }

   @Override
   public final void onLevel(int openPriceInTicks, int highPriceInTicks, int lowPriceInTicks, int closePriceInTicks) {
      this.task.provider.adminListener
            .onUserMessage(new YesterdayBar(this.task.alias, openPriceInTicks, highPriceInTicks, lowPriceInTicks, closePriceInTicks));
   }
}

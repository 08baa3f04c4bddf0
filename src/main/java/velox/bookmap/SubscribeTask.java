/*
 * Runnable for one subscribe request, carrying the normalized alias, the symbol as entered, the
 * type and the provider. run queues the market-data subscribe and registers a listener that
 * completes or rejects the subscription when the instrument reply arrives.
 */
package velox.bookmap;

final class SubscribeTask implements Runnable {
   final String alias;
   final String symbol;
   final String type;
   final CedroCrystalProvider provider;

   SubscribeTask(CedroCrystalProvider mainPipeline, String alias, String symbol,
         String type) {
      this.provider = mainPipeline;
      this.alias = alias;
      this.symbol = symbol;
      this.type = type;
   }

   @Override
   public final void run() {
      provider.connection.enqueueRestorable(MessageType.QUOTE_MARKET_DATA.createSubscribe(this.alias), false);
      CedroMessageParser pendingInstruments;
      AbstractOrderListener subscriptionInstrumentListener = new SubscriptionInstrumentListener(this);
      (pendingInstruments = this.provider.pendingInstruments)
            .addHandler(subscriptionInstrumentListener);
   }
}

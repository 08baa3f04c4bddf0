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
      provider.connection.enqueue(TtCommand.QUOTE_MARKET_DATA.format(this.alias), false);
      PendingInstruments pendingInstruments;
      DepthListener subscriptionInstrumentListener = new SubscriptionInstrumentListener(this);
      (pendingInstruments = this.provider.pendingInstruments).handlers
            .put(subscriptionInstrumentListener.getAlias().toUpperCase(),
                  subscriptionInstrumentListener);
   }
}

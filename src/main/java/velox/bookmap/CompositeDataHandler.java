/*
 * Forwards every DataEventHandler call to a list of handlers in insertion order, so several
 * consumers can share one event source. The alias is taken from the first handler.
 */
package velox.bookmap;

import java.util.LinkedList;

public final class CompositeDataHandler implements DataEventHandler {
   /**
    * Public and mutable; callers append further handlers here. The constructor guarantees at least
    * one entry, which getAlias relies on.
    */
   public final LinkedList<DataEventHandler> handlers = new LinkedList<>();

   public CompositeDataHandler(DataEventHandler handler) {
      this.handlers.add(handler);
   }

   @Override
   public final String getAlias() {
      return this.handlers.getFirst().getAlias();
   }

   @Override
   public final void onLevelUpdate(int priceInTicks, boolean isBid, float sizeInFloat, int price) {
      this.handlers.forEach((handler) -> {
         handler.onLevelUpdate(priceInTicks, isBid, sizeInFloat, price);
      });
   }

   @Override
   public final void onBookUpdate(int sizeInInt, int timestamp, boolean isSnapshot, float size, int numberOfBits) {
      this.handlers.forEach((handler) -> {
         handler.onBookUpdate(sizeInInt, timestamp, isSnapshot, size, numberOfBits);
      });
   }

   @Override
   public final void onLevelRemoved(int priceLevel) {
      this.handlers.forEach((handler) -> {
         handler.onLevelRemoved(priceLevel);
      });
   }

   @Override
   public final void onLevelSideChanged(int priceLevel, boolean newSide) {
      this.handlers.forEach((handler) -> {
         handler.onLevelSideChanged(priceLevel, newSide);
      });
   }

   @Override
   public final void onLevelSizeChanged(int priceLevel, boolean isBid, int sizeInInt) {
      this.handlers.forEach((handler) -> {
         handler.onLevelSizeChanged(priceLevel, isBid, sizeInInt);
      });
   }

   @Override
   public final void onTradeUpdate(double tradePriceInTicks, int tradeSizeInInt,
         boolean tradeIsBid, boolean tradeIsExecution) {
      this.handlers.forEach((handler) -> {
         handler.onTradeUpdate(tradePriceInTicks, tradeSizeInInt, tradeIsBid, tradeIsExecution);
      });
   }

   @Override
   public final DataEventHandler finish() {
      this.handlers.forEach((handler) -> {
         handler.finish();
      });
      return this;
   }

   @Override
   public final void reset() {
      this.handlers.forEach((handler) -> {
         handler.reset();
      });
   }
}

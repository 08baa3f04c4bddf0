package velox.bookmap;

/**
 * Callback contract for level, book and trade events of one alias, plus finish, which returns a
 * handler, and reset.
 */
public interface DataEventHandler {
   String getAlias();

   void onLevelUpdate(int priceInTicks, boolean side, float size, int number);

   void onBookUpdate(int sizeInInt, int timestamp, boolean isSnapshot, float size, int numberOfBits);

   void onLevelRemoved(int priceLevel);

   void onLevelSideChanged(int priceLevel, boolean newSide);

   void onLevelSizeChanged(int priceLevel, boolean isBid, int sizeInInt);

   void onTradeUpdate(double tradePriceInTicks, int tradeSizeInInt,
         boolean tradeIsBid, boolean tradeIsExecution);

   DataEventHandler finish();

   void reset();
}

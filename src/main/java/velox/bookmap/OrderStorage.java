/*
 * Stores order entries per alias, split into a regular map and a stop map inside a SymbolBook,
 * plus an optional size limit per alias. getSymbolBook creates a book on first use while holding
 * the outer map's lock. The put, get and remove methods then lock that book while touching its
 * maps. getOrders and getStopOrders hand out the book's live maps without taking any lock.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.Map;

import velox.api.layer1.data.OrderType;

public final class OrderStorage {
   public Map<String, SymbolBook> orders = new HashMap<>();
   public Map<String, Integer> sizeLimits = new HashMap<>();

   public final void removeOrder(String alias, String orderId) {
      SymbolBook symbolBook = this.getSymbolBook(alias);
      synchronized(symbolBook) {
         // The stop map is searched only when the regular map held no entry for the id, so an id
         // present in both loses only its regular entry.
         if (symbolBook.orders.remove(orderId) == null) {
            symbolBook.stopOrders.remove(orderId);
         }
      }

   }

   public final OrderStorage.OrderEntry getOrder(String symbol, String orderId, boolean stop) {
      SymbolBook symbolBook = this.getSymbolBook(symbol);
      synchronized(symbolBook) {
         return stop ? symbolBook.stopOrders.get(orderId) : symbolBook.orders.get(orderId);
      }
   }

   public final Map<String, OrderStorage.OrderEntry> getOrders(String symbol) {
      return this.getSymbolBook(symbol).orders;
   }

   public final Map<String, OrderStorage.OrderEntry> getStopOrders(String symbol) {
      return this.getSymbolBook(symbol).stopOrders;
   }

   /**
    * The new entry replaces any entry with the same id in the chosen map and leaves the other map
    * untouched.
    */
   public final void putOrder(String alias, String orderId, int size, int price, OrderType orderType, double priceStop, double priceLimit, boolean isStopOrder, boolean workingNow) {
      SymbolBook symbolBook = this.getSymbolBook(alias);
      synchronized(symbolBook) {
         if (isStopOrder) {
            symbolBook.stopOrders.put(orderId, new OrderStorage.OrderEntry(size, price, orderType, priceStop, priceLimit, workingNow));
         } else {
            symbolBook.orders.put(orderId, new OrderStorage.OrderEntry(size, price, orderType, priceStop, priceLimit, workingNow));
         }

      }
   }

   /**
    * An unknown symbol gets a new empty book that is stored, so later lookups of that symbol
    * return the same instance.
    */
   public SymbolBook getSymbolBook(String symbol) {
      synchronized(this.orders) {
         OrderStorage.SymbolBook resultBook = this.orders.get(symbol);
         if (resultBook == null) {
            resultBook = new OrderStorage.SymbolBook();
            this.orders.put(symbol, resultBook);
         }

         return resultBook;
      }
   }

   public final void setSizeLimit(String alias, int limit) {
      synchronized(this.sizeLimits) {
         this.sizeLimits.put(alias, limit);
      }
   }

   public final void removeSizeLimit(String alias) {
      synchronized(this.sizeLimits) {
         this.sizeLimits.remove(alias);
      }
   }

   /**
    * Returns defaultValue when no limit was set for the alias. Locking sizeLimits orders this read
    * against setSizeLimit and removeSizeLimit.
    */
   public final int getSizeLimit(String alias, int defaultValue) {
      synchronized(this.sizeLimits) {
         return this.sizeLimits.getOrDefault(alias, defaultValue).intValue();
      }
   }

   public static final class OrderEntry {
      public int size;
      public int price;
      public double stopPrice;
      public double limitPrice;
      public boolean working;
      /**
       * These start as NaN, so the first tracked update after construction always resets
       * stableCount to 0.
       */
      private double lastStopPrice = Double.NaN;
      private double lastLimitPrice = Double.NaN;
      private boolean lastWorking = false;
      public int stableCount;
      public final OrderType type;

      public OrderEntry(int size, int price, OrderType type, double stopPrice, double limitPrice, boolean working) {
         this.size = size;
         this.price = price;
         this.type = type;
         this.stopPrice = stopPrice;
         this.limitPrice = limitPrice;
         this.working = working;
         this.stableCount = 0;
      }

      public final void update(double stopPrice, double limitPrice, boolean working, boolean trackStability) {
         this.stopPrice = stopPrice;
         this.limitPrice = limitPrice;
         this.working = working;
         if (trackStability) {
            // Counts consecutive tracked updates in which the stop and limit prices each differ
            // from the previous call by less than 1e-5 and the working flag matches. A NaN price
            // on either side resets the count. E.g. update(10.0, 10.5, true, true) called twice
            // gives 0, then 1.
            if (!Double.isNaN(stopPrice) && !Double.isNaN(this.lastStopPrice) && Math.abs(stopPrice - this.lastStopPrice) < 1.0E-5
               && !Double.isNaN(limitPrice)
               && !Double.isNaN(this.lastLimitPrice)
               && Math.abs(limitPrice - this.lastLimitPrice) < 1.0E-5
               && working == this.lastWorking) {
               ++this.stableCount;
            } else {
               this.stableCount = 0;
            }
         }

         // The previous values are saved even when trackStability is false, so the next tracked
         // call compares against this untracked one.
         this.lastStopPrice = stopPrice;
         this.lastLimitPrice = limitPrice;
         this.lastWorking = working;
      }
   }

   public static final class SymbolBook {
      public Map<String, OrderStorage.OrderEntry> orders = new HashMap<>();
      public Map<String, OrderStorage.OrderEntry> stopOrders = new HashMap<>();
   }
}

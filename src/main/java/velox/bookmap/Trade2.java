/*
 * Mutable trade record whose instrument is a SymbolKey made of an id and a symbol. SymbolKey
 * orders by id and then by symbol, and its equals and hashCode agree with that order, so keys work
 * in both sorted and hashed collections. formatSize divides size by sizeScale and formats the
 * result with a shared DecimalFormat.
 */
package velox.bookmap;

import java.text.DecimalFormat;

public final class Trade2 {
   /**
    * Raw Comparable, so compareTo casts blindly and passing a non-SymbolKey throws
    * ClassCastException. A null symbol makes comparison and hashing throw NullPointerException.
    */
   public static final class SymbolKey implements Comparable {
      private int id;
      public String symbol;

      private int compareKeys(SymbolKey other) {
         int compare;
         if ((compare = Integer.compare(id, other.id)) != 0)
            return compare;
         return symbol.compareTo(other.symbol);
      }
      
      @Override
      public final boolean equals(Object o) {
         if (o == null || o.getClass() != getClass()) {
            return false;
         }
         return compareKeys((SymbolKey) o) == 0;
      }

      @Override
      public final int hashCode() {
         return symbol.hashCode() + id * 17;
      }

      @Override
      public final String toString() {
         return "{id: " + id + ", symbol: " + symbol + "}";
      }

      @Override
      public final int compareTo(Object o) {
         return compareKeys((SymbolKey) o);
      }

      public static String getSymbol(SymbolKey key) {
         return key.symbol;
      }
   };

   /**
    * Final reference but mutable through setId and setSymbol; changing it after it is used as a
    * key breaks lookups in hashed or sorted collections.
    */
   public final SymbolKey instrument = new SymbolKey();
   public long date;
   public boolean isBuy;
   public double price;
   public int size;
   /**
    * Package-private divisor for formatSize; with the default 1, the size is shown as is.
    */
   double sizeScale = 1;
   public String note;
   public double fee;
   
   private DecimalFormat formatter = new DecimalFormat();
   
   public Trade2() {
      // Raised from DecimalFormat's default of 3 fraction digits so that size / sizeScale is not
      // cut short. For example, size 5 with sizeScale 2 gives "2.5". Grouping separators follow
      // the default locale.
      formatter.setMaximumFractionDigits(340);
      
   }

   @Override
   public final String toString() {
      return "{id: " + instrument.id + ", date: " + date +
           ", symbol: " + SymbolKey.getSymbol(instrument) + ", isBuy: " + isBuy + ", price: " + price + ", size: " + size + "}";
   }

   public final void setId(int id) {
      instrument.id = id;
   }

   public final void setSymbol(String symbol) {
      instrument.symbol = symbol;
   }

   public final String formatSize() {
      return formatter.format(size / sizeScale);
   }
}

/*
 * Mutable bid and ask holder for one symbol; the boxed Double fields can be null.
 */
package velox.bookmap;

public final class Quote2 {
   public String symbol;
   public Double bid;
   public Double ask;
}

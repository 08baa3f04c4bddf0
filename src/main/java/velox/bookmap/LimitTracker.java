/*
 * Keeps, for each side, a set of tracked prices and a set of prices already forwarded to an
 * IcebergListener. It forwards level updates and withdraws, with size 0, forwarded levels that
 * fall outside what the tracked prices allow. It also reports the pair of both sides' first
 * elements whenever that pair changes. Because of the reversed comparators, first() is the lowest
 * bid but the highest ask.
 */
package velox.bookmap;

import java.util.Collections;
import java.util.TreeSet;

public final class LimitTracker {
   private final TreeSet<Integer> bidPrices = new TreeSet<>();
   private final TreeSet<Integer> askPrices = new TreeSet<>(Collections.reverseOrder());
   private final TreeSet<Integer> sentBidPrices = new TreeSet<>();
   private final TreeSet<Integer> sentAskPrices = new TreeSet<>(Collections.reverseOrder());
   private final IcebergListener listener;
   private final boolean crossAllowed;
   private final boolean clearOnEmpty;
   private int bestBid = Integer.MAX_VALUE;
   private int bestAsk = Integer.MAX_VALUE;

   public LimitTracker(IcebergListener listener, boolean crossAllowed, boolean clearOnEmpty) {
      this.listener = listener;
      this.crossAllowed = crossAllowed;
      this.clearOnEmpty = clearOnEmpty;
   }

   public final void updateLevel(String alias, boolean isBid, int price, int size) {
      TreeSet<Integer> ownOrdersTree = isBid ? this.bidPrices : this.askPrices;
      TreeSet<Integer> sentOrdersTree = isBid ? this.sentBidPrices : this.sentAskPrices;
      boolean check = true;
      // A zero size on an empty side is forwarded. Otherwise it is forwarded only when the price
      // was tracked and was not the side's first element.
      if (size == 0) {
         if (!ownOrdersTree.isEmpty() && !ownOrdersTree.isEmpty()) {
            int bestPrice = ownOrdersTree.first();
            if (!ownOrdersTree.remove(price) || bestPrice == price) {
               check = false;
            }
         }
      } else {
         if (!ownOrdersTree.isEmpty() && !this.crossAllowed) {
            int bestPrice = ownOrdersTree.first();
            int sign = isBid ? 1 : -1;

            // Unless crossing is allowed, forwarded levels strictly between price and the side's
            // first element are withdrawn. E.g. a bid at 97 with tracked bids {100, 102} clears
            // forwarded bids 98 and 99, if present, walking with higher() until it reaches 100.
            for(Integer nextPrice = price + sign; nextPrice != null && nextPrice * sign < bestPrice * sign; nextPrice = sentOrdersTree.higher(nextPrice)) {
               if (sentOrdersTree.remove(nextPrice)) {
                  this.listener.onIcebergOrder(alias, isBid, nextPrice, 0);
               }
            }
         }

         ownOrdersTree.add(price);
      }

      if (!this.bidPrices.isEmpty() && !this.askPrices.isEmpty()) {
         int newBestBid = this.bidPrices.first().intValue();
         int newBestAsk = this.askPrices.first().intValue();
         // Both start at Integer.MAX_VALUE, so the first time both sides hold prices a fill event
         // is normally sent.
         if (this.bestBid != newBestBid || this.bestAsk != newBestAsk) {
            this.bestBid = newBestBid;
            this.bestAsk = newBestAsk;
            this.listener.onIcebergFill(alias, newBestBid, newBestAsk);
         }
      }

      if (check) {
         this.listener.onIcebergOrder(alias, isBid, price, size);
         if (size > 0) {
            sentOrdersTree.add(price);
         } else {
            sentOrdersTree.remove(price);
         }

         int sign = isBid ? -1 : 1;

         // Withdraws forwarded levels beyond the side's last tracked price, one per pass: the
         // highest forwarded bid above the highest tracked bid, or the lowest forwarded ask below
         // the lowest tracked ask.
         while(ownOrdersTree.size() > 0 && sentOrdersTree.size() > 0 && sign * ownOrdersTree.last().intValue() > sign * sentOrdersTree.last().intValue()) {
            int orderToRemove = sentOrdersTree.pollLast();
            this.listener.onIcebergOrder(alias, isBid, orderToRemove, 0);
         }
      }

      // With clearOnEmpty, a side left with no tracked prices withdraws every forwarded level of
      // that side.
      if (ownOrdersTree.isEmpty() && this.clearOnEmpty) {
         while(!sentOrdersTree.isEmpty()) {
            int orderToRemove = sentOrdersTree.pollLast();
            this.listener.onIcebergOrder(alias, isBid, orderToRemove, 0);
         }
      }

   }

   public static final class Limits {
      private int low;
      private int high;

      public Limits(int low, int high) {
         this.low = low;
         this.high = high;
      }

      @Override
      public final String toString() {
         return (new StringBuilder()).append("limits: ").append(this.low).append(" ").append(this.high).toString();
      }
   }
}

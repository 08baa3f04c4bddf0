/*
 * Wraps another DataListener and forwards every callback unchanged, except onMarketMakerLevel.
 * That method caches each symbol's levels per mmid slot and holds back changes until a call with
 * isEnd set. Then, for each side, it emits a delete (mmid -1, time 0) for each replaced price not
 * still held by a changed slot, followed by the current level of each changed slot. Only
 * onMarketMakerLevel is synchronized, and it is the only code that touches the symbols map.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

public final class CachingListener implements DataListener {
   final DataListener delegate;

   /**
    * Per-symbol cache. Bid slots are stored in the list named asks and ask slots in bids, and the
    * isEnd block reads them back the same crossed way.
    */
   final class SymbolState {
      final String symbol;
      final ArrayList<PriceLevel> bids = new ArrayList<>();
      final ArrayList<PriceLevel> asks = new ArrayList<>();
      /**
       * Replaced prices waiting to be deleted; bids iterate in ascending order and asks in
       * descending order, which sets the order of delete callbacks.
       */
      final TreeSet<Double> bidPrices = new TreeSet<>();
      final TreeSet<Double> askPrices = new TreeSet<>(Collections.reverseOrder());
      /**
       * Slot indexes changed since the last isEnd; they pick both which prices survive deletion
       * and which slots are re-sent.
       */
      final HashSet<Integer> dirtyBids = new HashSet<>();
      final HashSet<Integer> dirtyAsks = new HashSet<>();

      private SymbolState(String symbol) {
         this.symbol = symbol;
      }

      final class PriceLevel {
         double price;
         long time;

         public PriceLevel(double price, long time) {
            this.price = price;
            this.time = time;
         }
      }
   }

   private final HashMap<String, SymbolState> symbols = new HashMap<>();

   public CachingListener(DataListener delegate) {
      this.delegate = delegate;
   }

   @Override
   public final void onLevelUpdate(String symbol, boolean isBid, double price, long time) {
      delegate.onLevelUpdate(symbol, isBid, price, time);
   }

   @Override
   public final void onSymbolInfo(String symbol, String exchange,
         String typeAbbr,
         String typeDesc) {
      delegate.onSymbolInfo(symbol, exchange, typeAbbr, typeDesc);
   }

   @Override
   public final void onSymbolClosed(String symbol) {
      delegate.onSymbolClosed(symbol);
   }

   @Override
   public final void onPriceRange(String symbol, double low, double high) {
      delegate.onPriceRange(symbol, low, high);
   }

   @Override
   public final synchronized void onMarketMakerLevel(String symbol, boolean isBid, double price, long time,
         int mmid, boolean isEnd) {
      // mmid -1 passes straight through with no caching. Any other negative mmid makes levels.set
      // throw IndexOutOfBoundsException.
      if (mmid == -1) {
         delegate.onMarketMakerLevel(symbol, isBid, price, time,
               mmid, isEnd);
         return;
      }

      SymbolState st = symbols.get(symbol);
      if (st == null) {
         st = new SymbolState(symbol);
         symbols.put(symbol, st);
      }

      ArrayList<SymbolState.PriceLevel> levels = isBid ? st.asks : st.bids;
      HashSet<Integer> dirty = isBid ? st.dirtyBids : st.dirtyAsks;
      TreeSet<Double> prices = isBid ? st.bidPrices : st.askPrices;

      // Pads the list with nulls so index mmid exists; padded slots are never marked dirty, so the
      // isEnd loops never read them.
      while (levels.size() <= mmid)
         levels.add(null);
      SymbolState.PriceLevel old = levels.set(mmid, st.new PriceLevel(price, time));
      dirty.add(mmid);
      // The replaced price becomes a deletion candidate; a null slot or a NaN price adds nothing.
      if (old != null && !Double.isNaN(old.price))
         prices.add(old.price);

      // Either side's isEnd flushes both sides. For example, bid slot 2 moves from 10.0 to 10.5:
      // bidPrices is {10.0}, the current 10.5 is removed from it, so a delete for 10.0 is sent and
      // then 10.5 is sent for mmid 2. If the slot had been set back to 10.0, that price would be
      // removed from the set and no delete would be sent.
      if (isEnd) {
         // delegate "delete" orders to the datalistener for prices no longer in use
         for (int mmid2 : st.dirtyBids)
            st.bidPrices.remove(st.asks.get(mmid2).price);
         for (int mmid2 : st.dirtyAsks)
            st.askPrices.remove(st.bids.get(mmid2).price);

         // Whatever remains in the sets is no longer held by any changed slot and is sent as a
         // delete.
         for (double oldPrice : st.bidPrices)
            delegate.onMarketMakerLevel(st.symbol, true, oldPrice, 0, -1, true);
         for (double oldPrice : st.askPrices)
            delegate.onMarketMakerLevel(st.symbol, false, oldPrice, 0, -1, true);

         // create updates for the new orders
         for (Integer mmidi : st.dirtyBids) {
            SymbolState.PriceLevel old2 = st.asks.get(mmidi);
            delegate.onMarketMakerLevel(st.symbol, true, old2.price, old2.time, mmidi, true);
         }
         for (Integer mmidi : st.dirtyAsks) {
            SymbolState.PriceLevel old2 = st.bids.get(mmidi);
            delegate.onMarketMakerLevel(st.symbol, false, old2.price, old2.time, mmidi, true);
         }

         // Clearing all four sets starts the next batch empty, while the cached slot levels are
         // kept.
         st.bidPrices.clear();
         st.askPrices.clear();
         st.dirtyBids.clear();
         st.dirtyAsks.clear();
      }
   }

   @Override
   public final void onTrade2(String symbol, double price, int size,
         boolean isBuy, String note) {
      delegate.onTrade2(symbol, price, size, isBuy, note);
   }

   @Override
   public final void onOrderList(String symbol, List<DepthLevel> buys) {
      delegate.onOrderList(symbol, buys);
   }

   @Override
   public final void onOrderBook(String symbol, List<DailyBar> bars) {
      delegate.onOrderBook(symbol, bars);
   }

   @Override
   public final void onConnected() {
      delegate.onConnected();
   }

   @Override
   public final void onDisconnected() {
      delegate.onDisconnected();
   }

   @Override
   public final void onFeedReset() {
      delegate.onFeedReset();
   }

   @Override
   public final void onStatus2(String symbol, boolean smartIndication,
         boolean manualIndication) {
      delegate.onStatus2(symbol, smartIndication, manualIndication);
   }

   @Override
   public final void onRawData(String line) {
      delegate.onRawData(line);
   }

}

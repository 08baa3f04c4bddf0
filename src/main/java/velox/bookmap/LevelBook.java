/*
 * Keeps aggregated size by integer price on each side of one symbol's book and reports changes to
 * a LevelListener. updateLevel applies a size delta to the bid or ask map and passes on the new
 * total; onLevelChanged forwards the raw delta without touching the maps.
 */
package velox.bookmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.TreeMap;

public class LevelBook {
    public static interface LevelListener {
        void onDoubleLevelChanged(String symbol, double price, int size, boolean isBid);
        void onIntLevelChanged(String symbol, boolean isBid, int price, int size);
    }

    public static final class BookUpdate {
        public long timestamp;
        public char side;
        public int price;
        public long size;
        public int flags;
        public String symbol;

        @Override
        public final String toString() {
            return symbol+"@"+timestamp+": "+size+" "+side+" "+price+" @"+flags;
        }
    }

    public HashMap<Long, PriceLevel2> ordersById = new HashMap<>();
    /**
     * With reversed ordering, iteration over bids starts at the highest price and iteration over
     * asks at the lowest.
     */
    private TreeMap<Integer, Integer> bidLevels = new TreeMap<>(Collections.reverseOrder()); //price=>qty
    private TreeMap<Integer, Integer> askLevels = new TreeMap<>();
    public String symbol;
    public LevelListener listener;

    public LevelBook(String symbol, LevelListener listener) {
        this.symbol = symbol;
        this.listener = listener;
    }

    public void onLevelChanged(long time, boolean isBid, int price, int deltaSize) {
        listener.onDoubleLevelChanged(symbol, price, deltaSize, isBid);
    }

    public void updateLevel(long time, boolean isBid, int price, int deltaSize) {
        TreeMap<Integer, Integer> levels = isBid ? bidLevels : askLevels;
        Integer beforeSize = levels.get(price);
        // A missing level counts as size zero, so a bid at 100 holding 5 and given delta -2
        // becomes 3.
        Integer afterSize = (beforeSize == null) ? deltaSize : beforeSize + deltaSize;
        assert afterSize >= 0;
        // Removing emptied levels leaves only prices with a nonzero size in the maps.
        if(afterSize == 0) {
            levels.remove(price);
        } else {
            levels.put(price, afterSize);
        }
        // The listener gets the resulting total rather than the delta, and 0 when the level was
        // removed.
        listener.onIntLevelChanged(symbol, isBid, price, afterSize);
    }

}

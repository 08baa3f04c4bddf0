/*
 * Keeps per-side lists of price levels addressed by level index and reports each change to a
 * DepthListener as side, price and size. update is the only entry point: it pads the chosen list
 * with nulls up to the index, then inserts, replaces, deletes or only reports a level, and deletes
 * go through removeLevel to choose the size to report. Calls are synchronized, and any failure is
 * logged and rethrown as a RuntimeException.
 */
package velox.bookmap;

import java.util.ArrayList;

import velox.api.layer1.common.Log;

public class DepthBook {
    static class Level2{
        private int price;
        private int size;
        public Level2(int price, int size) {
            this.price = price;
            this.size = size;
        }
    }

    public static class DepthLevel implements Comparable<DepthLevel> {
        public final int price;
        public final int size;

        public DepthLevel(int price, int size) {
            this.price = price;
            this.size = size;
        }

        @Override
        public int compareTo(DepthLevel other) {
            return Integer.compare(price, other.price);
        }
    }

    private final DepthListener listener;
    public interface DepthListener {
        void onDepth(boolean isBid, int price, int size);
    }
    private final ArrayList<Level2> bids = new ArrayList<>();
    private final ArrayList<Level2> asks = new ArrayList<>();

    public DepthBook(DepthListener listener) {
        this.listener = listener;
    }

    public synchronized void update(int level, int type, int side, int price, int size) {
        try {
            // Out-of-range levels are only logged; processing continues with them.
            if (level > 5000 || level < 0) {
                Log.warn("Suspicious level=" + level);
            }
            boolean isBid = side == 1;
            ArrayList<Level2> prices = isBid ? asks : bids;
            while (prices.size() <= level) { //will not work with deviating levels (-1 counted as normal index) will throw IndexOutOfBounds
                prices.add(null);
            }

            // Type codes: 0 shifts deeper levels down and inserts, 1 overwrites, 2 removes, 3
            // reports without changing the list; any other code does nothing.
            switch (type) {
                case 0: // insert
                    prices.add(level, new Level2(price, size));
                    listener.onDepth(isBid, price, size);
                    break;
                case 1: // replace
                    prices.set(level, new Level2(price, size));
                    listener.onDepth(isBid, price, size);
                    break;
                case 2: // delete
                    removeLevel(level, isBid, prices);
                    break;
                case 3: // report only
                    listener.onDepth(isBid, price, size);
                    break;
            }
            assert prices.size() < 50000 : "Book is too big. That's strange.";
        } catch (Throwable e) {
            Log.error("Exception might leak into provider", e);
            // Rethrowing means the caller still sees the failure after it has been logged with its
            // cause.
            throw new RuntimeException("", e);
        }
    }

    /**
     * Reports the removed price with the size of a neighbouring level at the same price, checking
     * the level above first, else 0; e.g. for [100x5, 100x3], removing level 0 reports 100 with
     * size 3. A null slot is removed without any report.
     */
    private void removeLevel(int level, boolean isBid, ArrayList<Level2> prices) {
        Level2 pulled = prices.remove(level);
        if(pulled == null) return;
        int price = pulled.price;
        if (pulled != null) {
            int size = 0;
            // supply size of an adjacent level with the same price, if any
            double onTopSize;
            if (level > 0 && prices.get(level - 1) != null && prices.get(level - 1).price == price) {
                onTopSize = prices.get(level - 1).size;
            }
            else if (level < prices.size() && prices.get(level) != null && prices.get(level).price == price) {
                onTopSize = prices.get(level).size;
            } else {
                onTopSize = size;
            }
            listener.onDepth(isBid, pulled.price, (int) onTopSize);
        }
    }

}

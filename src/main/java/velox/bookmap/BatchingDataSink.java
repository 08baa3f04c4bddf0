/*
 * Wraps another DataSink and passes every callback straight through, except indexed level updates.
 * Those are collected per symbol and side until an update flagged as last in its batch arrives.
 * The batch is then turned into a diff: replaced prices that no longer sit at any changed index go
 * out first as removals with size 0 and index -1. After that, each changed index is sent with its
 * current price and size. Updates with index -1 skip the buffering.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

/**
 * Accumulates indexed level updates until the last one of a batch arrives and sends the diff out
 */
public class BatchingDataSink implements DataSink {

    /**
     * Holds the last known price and size at each feed index for one symbol, plus the indices and
     * displaced prices changed since the last flush.
     */
    class SymbolBook {
        class Level2 {
            public Level2(double price, long size) {
                super();
                this.price = price;
                this.size = size;
            }

            private double price;
            private long size;
        }

        private final String symbol;
        /*
         * index is the integer level index used by the underlying feed
         */
        private final ArrayList<Level2> askLevels = new ArrayList<>();
        private final ArrayList<Level2> bidLevels = new ArrayList<>();

        /*
         * Prices of replaced levels, buffered until the batch is flushed. Prices that
         * are still present at some index are dropped before reporting.
         */
        private final TreeSet<Double> changedBidPrices = new TreeSet<>();
        /**
         * Bid prices iterate ascending and ask prices descending, which sets the order of removal
         * reports in flushChanges.
         */
        private final TreeSet<Double> changedAskPrices = new TreeSet<>(Collections.reverseOrder());

        private final HashSet<Integer> changedBidIndices = new HashSet<>();
        private final HashSet<Integer> changedAskIndices = new HashSet<>();

        private SymbolBook(String symbol) {
            this.symbol = symbol;
        }

        /**
         * Pads the side's list with null slots up to the index, stores the new level, and records
         * the index and the price it replaced. A replaced null slot or NaN price is not recorded.
         * Example: bids hold 10.0 at index 0 and 9.9 at index 1; updating index 0 to 9.9 and then
         * index 1 to 9.8 with isLast leaves changed prices {10.0, 9.9}.
         */
        private void updateLevel(boolean isBid, double price, long size, int index, boolean isLast) {
            ArrayList<Level2> levels = isBid ? bidLevels : askLevels;

            HashSet<Integer> changedIndices = isBid ? changedBidIndices : changedAskIndices;
            TreeSet<Double> changedPrices = isBid ? changedBidPrices : changedAskPrices;

            while (levels.size() <= index)
                levels.add(null);
            Level2 old = levels.set(index, new Level2(price, size));
            changedIndices.add(index);
            if (old != null && !Double.isNaN(old.price))
                changedPrices.add(old.price);
            if (isLast)
                flushChanges();
        }

        /**
         * Continuing the example, the first pass drops 9.9 and 9.8, the current prices at changed
         * indices, leaving {10.0}. So 10.0 is reported with size 0 and index -1, then index 0 at
         * 9.9 and index 1 at 9.8. Only prices at changed indices are dropped, and every report
         * carries lastInBatch true.
         */
        private void flushChanges() {
            // first pass registering the diff
            for (int index : changedBidIndices) {
                Level2 level = bidLevels.get(index);
                changedBidPrices.remove(level.price);
            }
            for (int index : changedAskIndices) {
                Level2 level = askLevels.get(index);
                changedAskPrices.remove(level.price);
            }

            // second pass actual reporting

            // report absolute removals of levels
            for (double price : changedBidPrices)
                sink.onIndexedLevel(symbol, true, price, 0, -1, true);
            for (double price : changedAskPrices)
                sink.onIndexedLevel(symbol, false, price, 0, -1, true);
            // Changed indices come from a HashSet, so they are reported in no fixed index order.
            for (int index : changedBidIndices){
                Level2 level = bidLevels.get(index);
                sink.onIndexedLevel(symbol, true, level.price, level.size, index, true);
            }
            for (int index : changedAskIndices) {
                Level2 level = askLevels.get(index);
                sink.onIndexedLevel(symbol, false, level.price, level.size, index, true);
            }

            // clear buffers
            changedBidPrices.clear();
            // Clearing all four sets starts the next batch empty; otherwise old removals and
            // indices would be reported again at the next flush.
            changedAskPrices.clear();
            changedBidIndices.clear();
            changedAskIndices.clear();
        }
    }

    private final DataSink sink;

    private final HashMap<String, SymbolBook> booksBySymbol = new HashMap<>();

    public BatchingDataSink(DataSink sink) {
        this.sink = sink;
    }

    @Override
    public void onBookLevel(String symbol, boolean isBid, double price, long size) {
        sink.onBookLevel(symbol, isBid, price, size);
    }

    @Override
    public void onSummary(String symbol, String high, String low, String volume) {
        sink.onSummary(symbol, high, low, volume);
    }

    @Override
    public void onSymbol(String symbol) {
        sink.onSymbol(symbol);
    }

    @Override
    public void onTrade(String symbol, double price, double size) {
        sink.onTrade(symbol, price, size);
    }

    /**
     * Synchronized so the shared books and change sets are never updated by two callers at once;
     * the pass-through methods are not synchronized.
     */
    @Override
    public synchronized void onIndexedLevel(String symbol, boolean isBid, double price, long size, int index, boolean isLast) {
        if (index == -1)
            sink.onIndexedLevel(symbol, isBid, price, size, index, isLast);
        else {
            getBook(symbol).updateLevel(isBid, price, size, index, isLast);
        }
    }

    @Override
    public void onTickUpdate(String symbol, double price, int size, boolean aggressorSide, String tagId) {
        sink.onTickUpdate(symbol, price, size, aggressorSide, tagId);
    }

    @Override
    public void onHistory(String symbol, List<RawTick> ticks) {
        sink.onHistory(symbol, ticks);
    }

    @Override
    public void onDailyBars(String symbol, List<RawBar> bars) {
        sink.onDailyBars(symbol, bars);
    }

    @Override
    public void onStart() {
        sink.onStart();
    }

    @Override
    public void onStop() {
        sink.onStop();
    }

    @Override
    public void onReset() {
        sink.onReset();
    }

    @Override
    public void onFlag(String levelOneStatus, boolean isLive, boolean isHistorical) {
        sink.onFlag(levelOneStatus, isLive, isHistorical);
    }

    @Override
    public void onRawData(String symbol) {
        sink.onRawData(symbol);
    }

    /**
     * Creates a book the first time a symbol appears. Nothing here removes a book, so a symbol's
     * levels persist across onReset, which is only passed on.
     */
    private SymbolBook getBook(String symbol) {
        SymbolBook symbolBook = booksBySymbol.get(symbol);
        if (symbolBook == null) {
            symbolBook = new SymbolBook(symbol);
            booksBySymbol.put(symbol, symbolBook);
        }
        return symbolBook;
    }

}

/*
 * Turns one NBAR row into a series of timed depth snapshots, one per offset in the shared barTimes
 * list. Each advance call emits the snapshot at the current index and moves the time to bar start
 * plus the next offset. The first call also emits the row's instrument definition, so depth events
 * always follow it.
 */
package velox.bookmap;

import java.util.List;
import java.util.function.Consumer;

public class BarDepthReader implements Comparable {

    public static final int[] LEVELS = { 1, 2, 3, 4, 5, 6 };

    private final List<Long> barTimes;

    private static long nextOrder = 0;

    private final long barTime;

    private final String[] fields;

    private final Consumer<Object> consumer;

    private final long order;

    private String symbol;

    private long time;

    private int index = 0;
    private boolean hasMore = true;

    public BarDepthReader(String[] fields, Consumer<Object> consumer, List<Long> barTimes) {
        barTime = TimestampParser.toNanos(fields[0], fields[1]);
        this.fields = fields;
        this.consumer = consumer;
        this.barTimes = barTimes;
        order = nextOrder++;
        updateTime();
    }

    public void advance() throws FileFormatException {

        if (index == 0) {
            // Column 19 is SecurityID in the NBAR header. The definition goes out once, before any
            // depth event of this row, and supplies the symbol for later calls.
            NanobarsInstrumentDefinition instrumentDefinition =
                    TimestampParser.createRecordAt(fields, 19);
            symbol = instrumentDefinition.symbol;
            consumer.accept(instrumentDefinition);
        }

        emitLevels(symbol, fields);
        index++;

        if (index < barTimes.size()) {
            updateTime();
        } else {
            hasMore = false;
        }
    }

    private void updateTime() {
        time = barTime + barTimes.get(index);
    }

    public boolean hasMore() {
        return hasMore;
    }

    public long getTime() {
        return time;
    }

    public int compareRecords(BarDepthReader ff2) {

        if (time != ff2.time) {
            return new Long(time).compareTo(ff2.time);
        }

        return new Long(order).compareTo(ff2.order);

    }

    private void emitLevels(String symbol, String[] fields) throws FileFormatException {

        // Each bar block starts 36 columns after the previous one: index 0 at 31, index 1 at 67.
        int i = 31 + BarDepthReader.LEVELS.length * 6 * index;

        // Ten events per bar: for each of five levels, a bid triple then an offer triple. For
        // index 0, level 1 reads bid size 32 and price 33, then offer price 34 and size 35.
        for (int level = 1; level <= 5; level++) {
            emitLevel(symbol, fields, i, true);
            i += 3;
            emitLevel(symbol, fields, i, false);
            i += 3;
        }
    }

    private void emitLevel(String symbol, String[] fields, int i, boolean isBid) throws FileFormatException {

        String sizeStr = fields[i + 1];
        String priceStr = fields[isBid ? i + 2 : i];
        int price;
        int size;
        try {
            price = Integer.parseInt(priceStr);
            size = Integer.parseInt(sizeStr);
        } catch (NumberFormatException e) {
            throw new FileFormatException(
                    "Error when parsing depth size = \"" + sizeStr + "\", price = \"" + priceStr + "\", error = " + e);
        }

        consumer.accept(new DepthEventAliased(symbol, isBid, price, size));
    }

    @Override
    public int compareTo(Object arg0) {
        return compareRecords((BarDepthReader) arg0);
    }
}

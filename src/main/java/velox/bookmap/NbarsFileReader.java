/*
 * Merges the bars of all NBAR rows into one time-ordered stream. Each row becomes a BarDepthReader
 * in the pending set, ordered by its next bar time, and emit advances only the earliest one by a
 * single bar. readNext keeps loading rows until the next row starts after the latest admitted
 * row's last bar, so no unread row can hold a bar earlier than those pending.
 */
package velox.bookmap;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class NbarsFileReader extends AbstractRecordReader {

    private Long lastTime;

    /**
     * A row already read but held back because it lay outside the window; it is retried on the
     * next readNext.
     */
    private String[] pendingFields;
    private Long pendingTime;

    private TreeSet<BarDepthReader> pending;

    private List<Long> barTimes;

    public NbarsFileReader(InputStream inputStream, Consumer<Object> consumer)
            throws IOException, FileFormatException {
        super(inputStream, consumer);
    }

    @Override
    protected void init() {
        // Created here because checkHeader fills barTimes from within the superclass constructor.
        pending = new TreeSet<>();
        barTimes = new ArrayList<>();
    }

    @Override
    public void emit() throws FileFormatException {

        // An exhausted row reader is dropped. Readers never collide in the set, because ties break
        // on creation order.
        BarDepthReader reader = pending.pollFirst();

        if (reader != null) {
            reader.advance();
            if (reader.hasMore()) {
                pending.add(reader);
            }
        }
    }

    @Override
    protected void processFields(String[] fields) {
        throw new IllegalStateException("Should not be called for NBARS");
    }

    private boolean withinWindow(long time) {
        // With lastTime T and a last offset of 500 ms, rows up to T plus 500 ms are admitted.
        return lastTime == null || time <= lastTime + barTimes.get(barTimes.size() - 1);
    }

    @Override
    public void readNext() throws IOException, FileFormatException {

        // After an admit, pendingTime equals lastTime, which lies inside the window, so the loop
        // reads another row.
        do {

            if (pendingFields == null) {
                pendingFields = readFields();
                if (pendingFields == null) {
                    break;
                }
                pendingTime = super.parseTime(pendingFields);
            }

            // An empty set always takes the row, so one reader stays pending until input runs out.
            if (pending.isEmpty() || withinWindow(pendingTime)) {
                pending.add(new BarDepthReader(pendingFields, consumer, barTimes));
                lastTime = pendingTime;
                pendingFields = null;
            }
        } while (pending.isEmpty() || withinWindow(pendingTime));

        nextTime =
                pending.isEmpty() ? Long.MAX_VALUE : pending.first().getTime();
    }

    @Override
    protected void checkHeader(String header) throws IOException, FileFormatException {
        // Uses contains because the header continues with per-bar depth columns after the 31 fixed
        // ones.
        if (!header.contains(getExpectedHeader())) {
            throw new FileFormatException(
                    "File header wrong: \"" + header + "\" found, exptected to contain \"" + getExpectedHeader() + "\"");
        }
        parseBarTimes(header);
    }

    private void parseBarTimes(String header) {
        String[] split = header.split(",");
        int start = 31;
        int step = BarDepthReader.LEVELS.length * 6;

        // Reads every 36th column from 31, the first of each bar block. A name whose characters
        // from index 8 to two before the end read 250 yields 250,000,000 ns.
        for (int i = start; i < split.length; i += step) {
            barTimes.add(parseBarTime(split[i]));
        }
    }

    /*
     * Extracts the millisecond offset embedded in the column name
     */
    private long parseBarTime(String s) {
        long parsed = Long.parseLong(s.substring(8, s.length() - 2));
        return TimeUnit.MILLISECONDS.toNanos(parsed);
    }

    @Override
    protected String getExpectedHeader() {
        return "BarDate,BarTime,FirstSendingDate,FirstSendingTime,FirstReceiveDate,FirstReceiveTime,LastSendingDate,LastSendingTime,LastReceiveDate,LastReceiveTime,"
                + "BidHigh,OfferHigh,TradedHigh,TradedFirst,TradedLast,TradedLow,BidLow,OfferLow,MeanBookPressure,SecurityID,Symbol,Asset,SecurityGroup,DisplayFactor,MinPriceIncrement,"
                + "TradeCountBuy,TradeQtyBuy,TradeVwapBuy,TradeVwapSell,TradeQtySell,TradeCountSell";
    }

    @Override
    protected int getFieldCount() {
        // 211 columns; readFields pads shorter rows.
        return 31 + BarDepthReader.LEVELS.length * 30;
    }

}

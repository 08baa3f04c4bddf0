/*
 * Reads comma-separated rows from a text stream one row ahead, so readers can be ordered by the
 * time of their next row before that row is handed on. The constructor runs the init hook, checks
 * the header when one is supplied and loads the first row. After that, readNext advances and emit
 * passes the current row to processFields. An exhausted reader reports Long.MAX_VALUE, so it sorts
 * after every reader that still has data.
 */
package velox.bookmap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.function.Consumer;

public abstract class AbstractRecordReader implements Comparable {

    /**
     * Shared by every subclass, so order forms one creation sequence across all reader types.
     */
    private static long instanceCounter = 0;

    /**
     * Rows equal to this column list count as a repeated header and are skipped by readNext,
     * whatever getExpectedHeader returns.
     */
    private static final String[] expectedHeader = (
            "BarDate,BarTime,FirstSendingDate,FirstSendingTime,SecurityID,Symbol,Asset,SecurityGroup,DisplayFactor,MinPriceIncrement,"
                    + "BidDeltas,OfferDeltas")
            .split(",");

    private final long order;

    private final BufferedReader reader;
    protected final Consumer<Object> consumer;
    protected long nextTime = Long.MAX_VALUE;

    private String[] currentFields = null;

    public AbstractRecordReader(InputStream inputStream, Consumer<Object> consumer)
            throws IOException, FileFormatException {
        reader = new BufferedReader(new InputStreamReader(inputStream));
        this.consumer = consumer;
        order = instanceCounter++;
        // Runs before the header check and the first read, which may rely on subclass state.
        // Subclass field initializers have not run yet at this point, so that state has to be
        // created here.
        init();
        if (getExpectedHeader() != null) {
            // Spaces are stripped first, so "BarDate, BarTime" matches "BarDate,BarTime".
            checkHeader(readNextLine().replaceAll(" ", ""));
        }
        readNext();
    }

    protected void checkHeader(String header) throws IOException, FileFormatException {
        if (!header.equals(getExpectedHeader())) {
            throw new FileFormatException(
                    "File header wrong: \"" + header + "\" found when \"" + getExpectedHeader() + "\" expected ");
        }
    }

    protected void init() {

    }

    public long getNextTime() {
        return nextTime;
    }

    private String readNextLine() throws IOException {
        String line = null;
        do {
            line = reader.readLine();
        } while (line != null && (line.isEmpty() || line.startsWith("#")));
        return line;
    }

    protected String[] readFields() throws IOException, FileFormatException {
        String line = readNextLine();

        if (line == null || line.isEmpty() || line.startsWith("#")) {
            nextTime = Long.MAX_VALUE;
            return null;
        }

        String[] split = line.split(",");

        // String.split drops trailing empty columns, so "a,b,," yields two fields. Short rows are
        // padded with empty strings: 10 fields against a count of 12 gain two. Longer rows fail
        // below.
        if (split.length < getFieldCount()) {
            String[] t = new String[getFieldCount()];
            for (int i = 0; i < split.length; i++) {
                t[i] = split[i];
            }
            for (int i = split.length; i < getFieldCount(); i++) {
                t[i] = new String("");
            }
            split = t;
        }

        if (split.length != getFieldCount()) {
            throw new FileFormatException(
                    "Line \"" + line + "\" has length " + split.length + ", when " + getFieldCount() + " expected");
        }
        return split;
    }

    public void readNext() throws IOException, FileFormatException {

        currentFields = readFields();

        if (currentFields == null) {
            return;
        }

        /*
         * skip repeated header lines
         */
        if (Arrays.equals(currentFields, expectedHeader)) {
            // Recurses until a non-header row or end of input, which sets nextTime.
            readNext();
            return;
        }

        nextTime = parseTime(currentFields);
    }

    public int compareRecords(AbstractRecordReader ff2) {

        // Earlier time sorts first; on equal times the reader created first wins, so two distinct
        // readers never compare as equal.
        if (getNextTime() != ff2.getNextTime()) {
            return new Long(getNextTime()).compareTo(ff2.getNextTime());
        }

        return new Long(order).compareTo(ff2.order);

    }

    public void close() throws IOException {
        reader.close();
    }

    public void emit() throws FileFormatException {
        processFields(currentFields);
    }

    protected abstract void processFields(String[] fields) throws FileFormatException;

    protected long parseTime(String[] fields) {
        return TimestampParser.toNanos(fields[0], fields[1]);
    }

    protected abstract String getExpectedHeader();

    @Override
    public int compareTo(Object arg0) {
        return compareRecords((AbstractRecordReader) arg0);
    }

    protected abstract int getFieldCount();
}

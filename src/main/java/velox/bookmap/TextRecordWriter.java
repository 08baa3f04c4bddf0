/*
 * Formats records as comma-separated text lines through a buffered writer, one line per record.
 * Each line starts with a letter tag followed by a UTC date, a time and a fractional-second stamp.
 * Most record kinds skip a line identical to the one just before it, while execution records and
 * writeLine always write. The class does not implement RecordWriter.
 */
package velox.bookmap;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** Writes records as comma-separated text lines */
public class TextRecordWriter {

    /**
     * Holds the last line passed in, whether it was written or skipped; dedupable lines are
     * compared against it.
     */
    private String lastLine;
    private BufferedWriter writer;
    private final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    private final DateFormat timeFormat = new SimpleDateFormat("HHmmss");

    public TextRecordWriter(OutputStream out) throws IOException {
        writer = new BufferedWriter(new OutputStreamWriter(out));
        // Both formats are pinned to UTC so that stamps do not depend on the host time zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    
    public void writeLine(String line) throws IOException {
        writeLineDeduped(line, false);
    }

    private void writeLineDeduped(String line, boolean isDedupable) throws IOException {
        assert line.length() < 32000 : "String is too long";
        if (isDedupable) {
            // Only an exact repeat of the immediately preceding line is dropped; a line equal to
            // an older one is written again.
            if (lastLine == null || !lastLine.equals(line)) { // deduping
                writer.write(line);
                writer.newLine();
            }
        } else {
            writer.write(line);
            writer.newLine();
        }
        // Also updated by plain writeLine calls, so a dedupable line that matches a preceding
        // writeLine is skipped.
        lastLine = line;
    }

    public void writeInstrumentRecord(long utc, String alias, String exchange, boolean isFullDepth, double pips, double multiplier, boolean isEnabled, int sizeMutliplier) throws IOException {
        StringBuilder sb = new StringBuilder("S,");
        sb.append(formatTimestamp(utc));
        sb.append(alias + ",");
        sb.append(exchange + ",");
        sb.append((isFullDepth ? 1 : 0) + ",");
        sb.append(pips).append(",");
        sb.append(multiplier).append(",");
        sb.append((isEnabled ? 1 : 0) + ",");
        sb.append(sizeMutliplier);
        writeLineDeduped(sb.toString(), true);
    }

    public void writeUpdateRecord(long utc, String alias, double price, double size, boolean isBid, int color) throws IOException {
        StringBuilder sb = new StringBuilder("U,");
        sb.append(formatTimestamp(utc));
        sb.append(alias + ",");
        sb.append(price + ",");
        sb.append(size + ",");
        sb.append((isBid ? 1 : 0) + ",");
        sb.append(color);
        writeLineDeduped(sb.toString(), true);
    }

    public void writeCancelRecord(long utc, String orderId) throws IOException {
        StringBuilder sb = new StringBuilder("C,");
        sb.append(formatTimestamp(utc));
        sb.append(orderId);
        writeLineDeduped(sb.toString(), true);
    }

    public void writeExecutionRecord(long timestamp, String aggressorOrderId, double price, int size) throws IOException {
        StringBuilder sb = new StringBuilder("E,");
        sb.append(formatTimestamp(timestamp));
        sb.append(aggressorOrderId + ",");
        sb.append(price + ",");
        sb.append(size);
        // Execution lines go through writeLine, so repeated ones are always written.
        writeLine(sb.toString());
    }

    public void writeFlagRecord(long utc, String alias) throws IOException {
        StringBuilder sb = new StringBuilder("F,");
        sb.append(formatTimestamp(utc));
        sb.append(alias);
        writeLineDeduped(sb.toString(), true);
    }

    private String formatTimestamp(long timestamp) {
        // Timestamps are nanoseconds since the epoch. For 1500000000 the fraction is 0.5, the Date
        // gets 1500 ms, and the result is "19700101,000001,0.5,". The trailing comma lets callers
        // append the next field directly.
        double seconds = (double) (timestamp % TimeUnit.SECONDS.toNanos(1)) / TimeUnit.SECONDS.toNanos(1);
        Date date = new Date(timestamp / 1000000);
        String dateStr = dateFormat.format(date);
        String timeStr = timeFormat.format(date);
        String ds = seconds + "";
        return dateStr + "," + timeStr + "," + ds + ",";
    }

    public void close() throws IOException {
        writer.close();
    }
}

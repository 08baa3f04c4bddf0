/*
 * Base for time-ordered readers of comma-separated files. The constructor wraps the stream, calls
 * the onOpen hook, reads the first data line and checks it as the header when getHeader is
 * non-null, then advance loads the first row. advance stores the row and its timestamp in
 * nextTime, and emitCurrentRow passes that row to the subclass's parseRow. Readers compare by
 * nextTime and then by creation order, so a caller can merge several files; nextTime of
 * Long.MAX_VALUE means no row is left.
 */
package velox.bookmap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.function.Consumer;

public abstract class CsvRecordReader implements Comparable {
	public final BufferedReader reader;
	private String[] currentRow;
	protected final Consumer<Object> consumer;
	/**
	 * Long.MAX_VALUE means no pending row, which also sorts exhausted readers last.
	 */
	protected long nextTime = Long.MAX_VALUE;
	private final long order;
	private static long instanceCounter = 0;
	/**
	 * A data row equal to this list is skipped by advance, so a repeated header line is never
	 * parsed as a record.
	 */
	private static final String[] knownHeader = "BarDate,BarTime,FirstSendingDate,FirstSendingTime,SecurityID,Symbol,Asset,SecurityGroup,DisplayFactor,MinPriceIncrement,BidDeltas,OfferDeltas"
			.split(",");

	public CsvRecordReader(InputStream file, Consumer<Object> consumer) throws IOException, FileFormatException {
		this.currentRow = null;
		this.reader = new BufferedReader(new InputStreamReader(file));
		this.consumer = consumer;
		this.order = instanceCounter++;
		// Runs before the header check and inside the super constructor, before any subclass
		// constructor body, so state that checkHeader needs must be created here.
		onOpen();

		final String header = getHeader();
		if(header != null){
         String actualHeader = readNextLine();
         // Spaces are removed so a header written as "A, B" matches "A,B".
         actualHeader = actualHeader.replaceAll(" ", "");
			checkHeader(actualHeader);
		}

		advance();
	}

	protected void checkHeader(String actualHeader) throws IOException, FileFormatException {
		if (!actualHeader.equals(getHeader())) {
			throw new FileFormatException(
					"File header wrong: " + '"' + actualHeader + '"' + " found when " + '"' + getHeader() + '"' + " expected ");
		}
	}

	protected void onOpen() {
	}

	public final long getNextTime() {
		return nextTime;
	}

	private String readNextLine() throws IOException {
		String s = null;
		// Skips empty lines and lines starting with "#", and returns null at end of stream.
		while (((s = reader.readLine()) != null) && (s.isEmpty() || s.startsWith("#"))) {
		}

		return s;
	}

	protected final String[] readRow() throws IOException, FileFormatException {
		final String line = readNextLine();

		if (line == null || line.isEmpty() || line.startsWith("#")) {
			// End of data: the reader now sorts after every reader that still has rows.
			nextTime = Long.MAX_VALUE;
			return null;
		}

		// String.split drops trailing empty fields, so "a,b,," yields only 2 elements.
		String[] row = line.split(",");
   
         /** Pads rows whose trailing empty columns were dropped by the split with empty strings. */
         if (row.length < getColumnCount()) {
            final String[] updatedRow = new String[getColumnCount()];
            for (int i = 0; i < row.length; i++) {
               updatedRow[i] = row[i];
            }
            for (int i = row.length; i < getColumnCount(); i++) {
               updatedRow[i] = new String("");
            }
            row = updatedRow;
         }
		// After padding, only rows with too many fields reach this; for example, 16 fields when 15
		// are expected throws.
		if (row.length != getColumnCount()) {
			throw new FileFormatException("Line \"" + line + "\" has length " + row.length + ", when " + getColumnCount() + " expected");
		}
		return row;
	}

	public void advance() throws IOException, FileFormatException {
		currentRow = readRow();

		if(currentRow == null){
			return;
		}

		if (Arrays.equals(currentRow, knownHeader)) {
			// Recursion skips the repeated header and loads the next row in its place.
			advance();
			return;
		}

		nextTime = rowTimestamp(currentRow);
	}

	public void emitCurrentRow() throws FileFormatException {
		// Requires that advance has loaded a row; after end of data currentRow is null.
		parseRow(currentRow);
	}

	protected abstract void parseRow(String[] row) throws FileFormatException;

	protected final static long rowTimestamp(String[] row) {
		return NanobarsParsing.parseTimestamp(row[0], row[1]);
	}

	protected abstract String getHeader();

	protected abstract int getColumnCount();

	@Override
	public int compareTo(Object obj) {
		final CsvRecordReader o = (CsvRecordReader) obj;
		// The tie-break on creation order keeps distinct readers with equal times from comparing
		// equal.
		if (nextTime != o.nextTime) {
			return new Long(nextTime).compareTo(o.nextTime);
		}

		return new Long(order).compareTo(o.order);
	}

}

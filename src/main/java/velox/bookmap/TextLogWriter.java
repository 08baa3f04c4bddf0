/*
 * Writes text lines to a buffered stream and formats nanosecond timestamps as comma-separated UTC
 * date, time and fractional-second fields.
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

public class TextLogWriter {
	private final DateFormat dateFormat;
	private final DateFormat timeFormat;
	private String lastLine;

	/**
	 * Nothing in this class flushes or closes the writer, so output reaches the stream only when a
	 * caller does so.
	 */
	public BufferedWriter writer;
	
	public TextLogWriter(OutputStream outputStream) throws IOException {
		dateFormat = new SimpleDateFormat("yyyyMMdd");
		timeFormat = new SimpleDateFormat("HHmmss");
		writer = new BufferedWriter(new OutputStreamWriter(outputStream));
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	public void writeLine(String line, boolean onlyIfChanged) throws IOException {
		assert line.length() < 32000 : "String is too long";
		// With onlyIfChanged set, a line equal to the previous one is skipped. lastLine is updated
		// on every call, so the comparison is always against the latest line passed in.
		if ((onlyIfChanged && (lastLine == null || !lastLine.equals(line))  )|| !onlyIfChanged) {
			writer.write(line);
			writer.newLine();
		}
		lastLine = line;
	}
	
	public String formatTimestamp(long timestamp) {
		
		// Example: 2_250_000_000 ns gives a fraction of 0.25 and a Date of 2250 ms, so the result
		// ends with the field 0.25 and a trailing comma.
		long sub = timestamp % TimeUnit.SECONDS.toNanos(1);
		double subSeconds = sub / (double) TimeUnit.SECONDS.toNanos(1);
		Date date = new Date(timestamp / 1000000);
		
		String res = dateFormat.format(date);
		res += ",";
		res += timeFormat.format(date);
		res += ",";
		res += subSeconds;
		res += ",";
		return res;
	}

}

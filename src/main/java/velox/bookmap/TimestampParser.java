/*
 * Converts date and time text to epoch nanoseconds and builds NanobarsInstrumentDefinition records
 * from split lines. Times are read as wall-clock times in the fixed America/Chicago zone.
 */
package velox.bookmap;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.concurrent.TimeUnit;

public class TimestampParser {
    /**
     * The time part must carry exactly nine fractional digits after the seconds.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd-HH:mm:ss.SSSSSSSSS");
    private static final LocalDateTime startTime = LocalDateTime.now();
    private static final ZoneId zone = ZoneId.of("America/Chicago");

    private static long parseNanos(String timestamp, DateTimeFormatter formatter) {
        // "0" maps to 0 without parsing.
        if (timestamp.equals("0")) {
            return 0;
        }
        try {
            LocalDateTime time = LocalDateTime.parse(timestamp, formatter);
            // The offset is taken at that local time, so each timestamp gets the offset in force
            // on its own date.
            long secs = time.toEpochSecond(time.atZone(zone).getOffset());
            return TimeUnit.SECONDS.toNanos(secs) + time.getNano();
        } catch (DateTimeParseException e) {
            throw new RuntimeException("Can't parse file date: " + timestamp + ": " + e.toString());
        }
    }

    /**
     * Joins the two strings with "-" to match the pattern, so date must be yyyyMMdd.
     */
    public static long toNanos(String date, String time) {
        return parseNanos(date + "-" + time, formatter);
    }

    private static NanobarsInstrumentDefinition createRecord(
            String secIDStr, String side, String operation, String orderIDStr,
            String orderSize, String priceStr) {
        int id;
        double size;
        double price;
        try {
            id = Integer.parseInt(secIDStr);
            size = Double.parseDouble(orderSize);
            price = Double.parseDouble(priceStr);
        } catch (NumberFormatException e) {
            throw new RuntimeException(e);
        }
        return new NanobarsInstrumentDefinition(id,side, operation, orderIDStr, size, price);
    }
    /**
     * Reads six consecutive fields starting at index i: id, side, operation, order id, size and
     * price; i=2 uses parts[2] through parts[7]. Bad numbers surface as RuntimeException.
     */
    public static NanobarsInstrumentDefinition createRecordAt(String[] parts, int i) {
        String secIDStr = parts[i];
        String side = parts[i + 1];
        String operationType = parts[i + 2];
        String orderIDStr = parts[i + 3];
        String orderSize = parts[i + 4];
        String price = parts[i + 5];
        return createRecord(secIDStr, side, operationType, orderIDStr, orderSize, price);
    }
}

/*
 * Static helpers that turn a date column and a time column into epoch nanoseconds, read as
 * America/Chicago local time, and turn six consecutive columns into a
 * NanobarsInstrumentDefinitionEvent.
 */
package velox.bookmap;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.concurrent.TimeUnit;

public final class NanobarsParsing {

private static final DateTimeFormatter timestampFormat = DateTimeFormatter.ofPattern("yyyyMMdd-HH:mm:ss.SSSSSSSSS");

private static long parseEpochNanos(String text, DateTimeFormatter timeFormat) {
    // The text "0" maps straight to 0 without any parsing.
    if(text.equals("0")){
        return 0;
    }

    try {
        LocalDateTime time = LocalDateTime.parse(text, timeFormat);

        ZoneId chicagoZone = ZoneId.of("America/Chicago");

        ZonedDateTime zoned = time.atZone(chicagoZone);
        // The offset is looked up for this specific local time, so daylight saving is applied per
        // timestamp.
        ZoneOffset offset = zoned.getOffset();
        long epochSeconds = time.toEpochSecond(offset);

        // Whole seconds go to nanoseconds and the fraction is added; a time ending in .000000007
        // adds 7.
        return TimeUnit.SECONDS.toNanos(epochSeconds) + time.getNano();
    }
    catch (DateTimeParseException e) {
        // Wrapped in an unchecked exception, so callers do not declare it.
        throw new RuntimeException("Can't parse file date: " + text + ": " + e.toString());
    }
}

public static long parseTimestamp(String date, String time) {
    // The "-" joins the two columns into the yyyyMMdd-HH:mm:ss.SSSSSSSSS pattern, so the time must
    // carry nine fraction digits.
    return parseEpochNanos(date + "-" + time, timestampFormat);
}

private static NanobarsInstrumentDefinitionEvent buildInstrument(String securityId, String symbol, String asset,
        String securityGroup, String displayFactor, String minPriceIncrement) {
    try {
        return new NanobarsInstrumentDefinitionEvent(Integer.parseInt(securityId), symbol, asset, securityGroup,
                Double.parseDouble(displayFactor), Double.parseDouble(minPriceIncrement));
    }
    catch (NumberFormatException e) {
        // Wrapped in an unchecked exception, so a bad number aborts the caller instead of being
        // reported as a FileFormatException.
        throw new RuntimeException(e);

    }
}

/**
 * Reads columns columnLoc through columnLoc+5 in this order: id, symbol, asset, group, display
 * factor and minimum increment; NanobarsFileReader passes 19, so it reads columns 19 to 24.
 */
public static NanobarsInstrumentDefinitionEvent parseInstrument(String[] row, int columnLoc) {
    return buildInstrument(
            row[columnLoc],
            row[columnLoc + 1],
            row[columnLoc + 2],
            row[columnLoc + 3],
            row[columnLoc + 4],
            row[columnLoc + 5]);
}

}

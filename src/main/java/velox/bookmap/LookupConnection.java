/*
 * Requests tick history and daily bars over the lookup port and assembles the replies. Each
 * request tags its lines with a key of HTD+ or HDX+ followed by the symbol, and processLine routes
 * lines by that prefix. Records collect in per-symbol lists in two maps until an end-of-message
 * line, when the list goes to the LookupHandler and the entry is removed. Tick history is also
 * delivered in chunks of 255. The maps are only touched inside processLine under parseLock.
 */
package velox.bookmap;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class LookupConnection extends IQFeedConnection {

    /**
     * Tick times are parsed as UTC with millisecond precision, and daily dates as UTC calendar
     * dates.
     */
    private static final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
            .withZone(ZoneId.of("Z"))
            .withLocale(Locale.US);
    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
            .withZone(ZoneId.of("Z"))
            .withLocale(Locale.US);

    private final Map<String, List<RawTick>> historyByKey = new HashMap<>();
    private final Map<String, List<RawBar>> dailyByKey = new HashMap<>();
    private final LookupHandler listener4;

    public LookupConnection(LookupHandler listener) {
        super(PortConfig.getLookupPort(), listener);
        this.listener4 = listener;
    }

    public void requestHistory(String symbol) throws IOException {
        String key = "HTD+" + symbol;
        String command = "HTD," + symbol + ",1,,,,1," + key + ",255" + "\r\n";
        synchronized (lock) {
            sendCommand(command);
        }
    }

    public void requestDailyBars(String symbol) throws IOException {
        String key = "HDX+" + symbol;
        String command = "HDX," + symbol + ",7,0," + key + ",1" + "\r\n";
        synchronized (lock) {
            sendCommand(command);
        }
    }

    @Override
    protected void handshake() throws IOException, ProviderException {
    }

    @Override
    protected void processLine(String line) throws LineParseException {
        synchronized (parseLock) {
            if (AppConfig.debugEnabled) {
                listener4.logDebug("Lookup:" + line);
            }

            String[] fields = line.split(",", -1);
            if (fields.length == 0 || fields[0] == null) {
                reportError("Empty response.");
                return;
            }

            if ("E".equals(fields[0])) {
                // The error text is taken from field 1 only when the line has more than two
                // fields.
                String message = fields.length > 2 ? fields[1] : "Unspecified error.";
                reportError(message);
                return;
            }

            // Lines matching neither an error nor a known prefix are dropped.
            if (fields[0].startsWith("HTD+")) {
                handleHistoryLine(fields);
                return;
            }

            if (fields[0].startsWith("HDX+")) {
                handleDailyLine(fields);
                return;
            }
        }
    }

    /**
     * The key is the symbol after the HTD+ prefix. The list is created before the end check, so an
     * end line for an unseen key delivers an empty list.
     */
    private void parseHistoryRecord(String[] fields) {
        String key = fields[0].substring("HTD+".length());
        List<RawTick> ticks = historyByKey.get(key);
        if (ticks == null) {
            ticks = new ArrayList<>(255);
            historyByKey.put(key, ticks);
        }

        boolean isEndOfMessage = fields.length < 4 && "!ENDMSG!".equals(fields[1]);

        if (isEndOfMessage) {
            listener4.onHistory(key, ticks);
            historyByKey.remove(key);
            return;
        }

        // Before a 256th tick is added, the full list is delivered and replaced. The handler
        // therefore gets batches of 255, with the last, shorter batch arriving with the end line.
        if (ticks.size() == 255) {
            listener4.onHistory(key, ticks);
            ticks = new ArrayList<>(255);
            historyByKey.put(key, ticks);
        }

        if ("E".equals(fields[1])) {
            return;
        }

        // Fields read: 1 time, 2 price, 3 size, 5 bid, 6 ask; field 4 is not used.
        String tickTimeStr = fields[1];
        String sizeStr = fields[3];
        double price = Double.parseDouble(fields[2]);
        double bid = Double.parseDouble(fields[5]);
        double ask = Double.parseDouble(fields[6]);
        Instant instant = Instant.from(timeFormatter.parse(tickTimeStr));
        long size = Long.parseLong(sizeStr);
        int sign = classifyTickSide(bid, ask, price);
        RawTick tick = new RawTick(instant.toEpochMilli(), price, size, sign);
        ticks.add(tick);
    }

    /**
     * Any failure, such as a bad number or time, is wrapped so that the base loop ends the reader
     * thread.
     */
    private void handleHistoryLine(String[] fields) throws LineParseException {
        try {
            parseHistoryRecord(fields);
        } catch (Exception e) {
            throw new LineParseException(e);
        }
    }

    /**
     * Follows the same flow as history, without chunking. Field 1 is a date converted to days
     * since the epoch; fields 2 to 5 hold high, low, open and close, which are passed to RawBar as
     * open, high, low, close.
     */
    private void parseDailyRecord(String[] fields) {
        String key = fields[0].substring("HDX+".length());
        List<RawBar> dailyBars = dailyByKey.get(key);
        if (dailyBars == null) {
            dailyBars = new ArrayList<>(7);
            dailyByKey.put(key, dailyBars);
        }

        boolean isEndOfMessage = fields.length < 4 && "!ENDMSG!".equals(fields[1]);

        if (isEndOfMessage) {
            listener4.onDailyBars(key, dailyBars);
            dailyByKey.remove(key);
            return;
        }

        if ("E".equals(fields[1])) {
            return;
        }

        String dateTimeStr = fields[1];
        String high = fields[2];
        String low = fields[3];
        String open = fields[4];
        String close = fields[5];
        LocalDate localDate = LocalDate.from(dateFormatter.parse(dateTimeStr));
        long epochDay = localDate.toEpochDay();
        RawBar rawBar = new RawBar(epochDay,
                Double.parseDouble(open),
                Double.parseDouble(high),
                Double.parseDouble(low),
                Double.parseDouble(close));
        dailyBars.add(rawBar);
    }

    private void handleDailyLine(String[] fields) throws LineParseException {
        try {
            parseDailyRecord(fields);
        } catch (Exception e) {
            throw new LineParseException(e);
        }
    }

    private void reportError(String message) throws LineParseException {
        try {
            listener4.onError(message);
        } catch (Exception e) {
            throw new LineParseException(e);
        }
    }

    // 1 if the trade hit the ask, -1 if it hit the bid, 0 if undecided or the quote is crossed
    private static int classifyTickSide(double bid, double ask, double price) {
        // Example with bid 10.00 and ask 10.02: price 10.02 gives 1, 10.00 gives -1 and 10.01
        // gives 0. With a bid of 10.05 over an ask of 10.02, the result is 0 whatever the price.
        if (bid > ask) {
            return 0;
        } else if (price >= ask) {
            return 1;
        } else if (price <= bid) {
            return -1;
        } else {
            return 0;
        }
    }
}

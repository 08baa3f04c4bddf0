/*
 * Parses colon-separated quote lines and forwards their values to the listener registered for each
 * line's symbol. With all whitespace removed, the second field is the symbol. From the fourth
 * field on, fields form code/value pairs that either fill local values or call the listener
 * straight away. After the pairs, onOrder gets the collected values, and onLevel follows only when
 * open, high, low and close all arrived.
 */
package velox.bookmap;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import velox.api.layer1.common.Log;

public class CedroMessageParser implements ResponseHandler {
    /**
     * Matches optional leading whitespace and "T:", then captures in group 1 the word characters
     * before the next colon.
     */
    public static final Pattern MESSAGE_PATTERN = Pattern.compile("^\\s*T:((\\w|\\d)+):.*");
    private final Map<String, AbstractOrderListener> handlers = new ConcurrentHashMap<>();
    private final Set<String> symbols = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public void addHandler(AbstractOrderListener onReceived) {
        handlers.put(onReceived.getName().toUpperCase(), onReceived);
    }

    public void removeHandler(AbstractOrderListener onReceived) {
        removeHandlerBySymbol(onReceived.getName().toUpperCase());
    }

    /**
     * The map key is upper-cased as given, but the symbol set entry is also trimmed; a listener
     * found in the map is deactivated as well as removed.
     */
    public void removeHandlerBySymbol(String onReceived) {
        AbstractOrderListener removed = handlers.remove(onReceived.toUpperCase());
        if (removed != null) removed.deactivate();
        symbols.remove(StringUtils.upperCase(StringUtils.trim(onReceived)));
    }

    @Override
    public void handleMessage(String message) {
        // Removing all whitespace also joins spaces inside values. Example:
        // "T:ABC:Q:112:0.01:123:500" yields key "ABC" and the pairs (112, 0.01) and (123, 500);
        // the third part is never read. A message without a colon fails on the next line, outside
        // the try.
        String[] cMessageParts = message.replaceAll("\\s*", "").split(":");
        String key = cMessageParts[1];
        AbstractOrderListener listenerForKey = handlers.get(key.toUpperCase());
        if (listenerForKey != null) {
            try {
                // Double.MIN_VALUE is the smallest positive double, so a missing tick size or
                // volume stays non-zero; NaN marks a missing open, high, low or close.
                double tickSize = Double.MIN_VALUE;
                double volume = Double.MIN_VALUE;
                int aggressor = 0;
                String broker = null;
                int broker2 = 0;
                String trade = null;
                double open = Double.NaN;
                double high = Double.NaN;
                double low = Double.NaN;
                double close = Double.NaN;
                LocalTime time = LocalTime.now();
                LocalDate date = LocalDate.now();
                // Steps over code/value pairs from index 3; the bound leaves out a trailing code
                // with no value.
                for (int i = 3; i < cMessageParts.length - 1; i = i + 2) {
                    // Checked per pair, so once the listener reports inactive the remaining pairs
                    // are skipped, though onOrder below still runs.
                    if (listenerForKey.isActive()) {
                        int type = Integer.valueOf(cMessageParts[i]);
                        String value = cMessageParts[i + 1];
                        switch (type) {
                            case 112:
                                tickSize = Double.valueOf(value);
                                break;
                            case 116:
                                trade = value;
                                break;
                            case 1:
                                // Code 1 calls onEvent at once, with "0000" as first argument, at
                                // the point where the pair appears.
                                listenerForKey.onEvent("0000", value);
                                break;
                            case 123:
                                volume = Double.valueOf(value);
                                break;
                            case 45:
                                broker2 = Integer.valueOf(value);
                                break;
                            case 46:
                                aggressor = Integer.valueOf(value);
                                break;
                            case 47:
                                broker = key + " - " + value;
                                break;
                            case 5:
                                time = LocalTime.parse(value, DateTimeFormatter.ofPattern("HHmmss"));
                                break;
                            case 54:
                                DateTimeFormatter dtf = DateTimeFormatter.ofPattern("uuuuMMdd");
                                // An all-zero date is logged and becomes LocalDate.MIN instead of
                                // failing to parse.
                                if ("00000000".equals(value)) {
                                    Log.warn("Cedro: encountered " + value + " date");
                                    date = LocalDate.MIN;
                                } else {
                                    date = LocalDate.parse(value, dtf);
                                }
                                break;
                            case 39:
                                open = Double.valueOf(value);
                                break;
                            case 40:
                                high = Double.valueOf(value);
                                break;
                            case 41:
                                low = Double.valueOf(value);
                                break;
                            case 13:
                                close = Double.valueOf(value);
                                break;
                            case 65:
                                if (value.equals("1")) listenerForKey.onReset();
                                break;
                        }
                    }
                }
                // Runs once per parsed message, even if no pair was read, with date and time
                // defaulting to now.
                listenerForKey.onOrder(tickSize, volume, broker, aggressor, broker2, trade, date.atTime(time));
                // Tick conversion uses this message's code 112 value or, if it was absent, the
                // MIN_VALUE default.
                if (!Double.isNaN(open) && !Double.isNaN(high) &&
                        !Double.isNaN(low) && !Double.isNaN(close)) {
                    listenerForKey.onLevel(
                            PriceCalculator.toTicks(open, tickSize),
                            PriceCalculator.toTicks(high, tickSize),
                            PriceCalculator.toTicks(low, tickSize),
                            PriceCalculator.toTicks(close, tickSize));
                }
            } catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
                // Index errors are logged and swallowed; any other exception, such as a
                // non-numeric code, is logged and rethrown.
                Log.warn("Some unknown message in input stream: " + message + " | " + arrayIndexOutOfBoundsException);
            } catch (Exception e) {
                Log.warn("Some unknown message in input stream: " + message + " | " + e.toString());
                throw e;
            }
        }
    }

    @Override
    public Collection<ResponseType> getExpectedResponses() {
        return Arrays.asList(ResponseType.SQT);
    }
}

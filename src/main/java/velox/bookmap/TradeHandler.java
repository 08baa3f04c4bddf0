/*
 * Parses "V:" trade lines for registered aliases and forwards them to one AbstractTradeListener
 * per upper-cased name. Only new trades in category "0" and end markers reach the listener; the D
 * and R actions do nothing. Trade times carry only hours, minutes and seconds, so they are dated
 * with the current day in the zone below.
 */
package velox.bookmap;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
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

/**
 * GQT message describes trade state.
 */
public class TradeHandler implements ResponseHandler {

    public static final Pattern TRADE_PATTERN = Pattern.compile("^\\s*V:((\\w|\\d)+):.*");
    /**
     * ZoneId.SHORT_IDS maps "BET" to America/Sao_Paulo.
     */
    private static final ZoneId zone = ZoneId.of(ZoneId.SHORT_IDS.get("BET"));

    private final Map<String, AbstractTradeListener> listeners = new ConcurrentHashMap<>();
    private final Set<String> subscribedKeys = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * A later listener with the same name, compared case-insensitively, replaces the earlier one.
     */
    public void register(AbstractTradeListener listener) {
        listeners.put(listener.getName().toUpperCase(), listener);
    }

    public void unregister(String alias) {
        AbstractTradeListener listener = listeners.remove(alias.toUpperCase());
        if (listener != null) {
            listener.deactivate();
        }
        subscribedKeys.remove(StringUtils.upperCase(StringUtils.trim(alias)));
    }

    @Override
    public void handleMessage(String input) {
        // New-trade fields after whitespace removal: tag, alias, action, HHmmss time, price, event
        // type, aggressor, volume, client, trade category, algorithm code.
        String[] segments = input.replaceAll("\\s*", "").split(":");
        int i = 1;
        String alias = segments[i++];
        AbstractTradeListener listener = listeners.get(alias.toUpperCase());
        if (listener == null) {
            return;
        }
        try {
            // An unknown action letter gives null and the switch throws NullPointerException. Time
            // or number parse errors also propagate, since only missing fields are caught.
            TradeMessageType tradeType = TradeMessageType.fromCode(segments[i++]);
            switch (tradeType) {
                case NEW_TRADE: {
                    DateTimeFormatter dtf = DateTimeFormatter.ofPattern("HHmmss");
                    LocalTime time = LocalTime.parse(segments[i++], dtf);
                    float price = Float.valueOf(segments[i++]);
                    String eventType = segments[i++];
                    String aggressor = segments[i++];
                    int volume = Integer.valueOf(segments[i++]);
                    String client = segments[i++];
                    String tradeCategory = segments[i++];
                    // The last field is read without advancing i, so segments[i] below is this
                    // same value.
                    String algorithmCode = segments[i];
                    switch (tradeCategory) {
                        case "0":
                            // E.g. "V:XYZ:A:101530:25.5:x:y:200:c:0:A" gives onTrade("XYZ", 25.5,
                            // 200, true, true, "c", today at 10:15:30). A final "I" instead gives
                            // isBidAggressor true and isNew false. The client field fills the
                            // eventType slot.
                            if (!segments[i].equalsIgnoreCase("I")) {
                                listener.onTrade(alias, price, volume, "A".equalsIgnoreCase(algorithmCode), true, client,
                                    LocalDate.now(zone).atTime(time));
                            } else {
                                listener.onTrade(alias, price, volume, true, false, client,
                                    LocalDate.now(zone).atTime(time));
                            }
                            break;
                        default:
                            break;
                    }


                    break;
                }
                case REMOVE_ADD_TRADES: {
                    break;
                }
                case REMOVE_TRADE: {
                    break;
                }
                case END:
                    listener.onTradeEnd(alias);
                    break;
                default:
                    throw new RuntimeException("Invalid format of message");
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.warn("Some unknown message in input stream " + input + e);
        }
    }

    @Override
    public Collection<ResponseType> getExpectedResponses() {
        return Arrays.asList(ResponseType.GQT);
    }
}

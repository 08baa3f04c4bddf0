/*
 * Parses "B:" order book lines for registered instruments and turns them into StrategyListener
 * calls. Listeners are grouped per upper-cased id into one CompositeStrategyListener.
 * handleMessage looks the alias up there, silently skips unknown aliases, then decodes the action
 * letter and its fields for add, update, remove and end actions. unregister drops the group and
 * calls prepare on it.
 */
package velox.bookmap;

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
 * BQT message describes instrument's order book state.
 */
public class OrderBookHandler implements ResponseHandler {

    public static final Pattern ORDER_PATTERN = Pattern.compile("^\\s*B:((\\w|\\d)+):.*");


    private final Map<String, CompositeStrategyListener> books = new ConcurrentHashMap<>();
    private final Set<String> subscribedKeys = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * The first listener for an id creates the composite, and later ones are added to it. The id
     * is upper-cased but not trimmed.
     */
    public void register(StrategyListener listener) {
        CompositeStrategyListener composite = books.get(listener.getId().toUpperCase());
        if (composite == null) {
            composite = new CompositeStrategyListener(listener);
        } else {
            composite.add(listener);
        }
        String key = listener.getId().toUpperCase();
        books.put(key, composite);
    }

    /**
     * The alias is trimmed and upper-cased to match the keys written by register.
     */
    public void unregister(String alias) {
        String key = StringUtils.upperCase(StringUtils.trim(alias));
        StrategyListener listener = books.remove(key);
        if (listener != null) {
            listener.prepare();
        }
        subscribedKeys.remove(key);
    }

    @Override
    public void handleMessage(String input) {
        // All whitespace is removed before splitting, so " B : xyz : A ..." parses like
        // "B:xyz:A...". Field 0 is the B tag and field 1 the alias.
        String[] params = input.replaceAll("\\s*", "").split(":");
        int i = 1;
        String alias = StringUtils.upperCase(StringUtils.trim(params[i++]));
        StrategyListener listener = books.get(alias.toUpperCase());
        if (listener == null) {
            return;
        }
        try {
            // An unknown action letter yields null, and switching on a null enum throws
            // NullPointerException, which is not caught here. NumberFormatException from bad
            // numeric fields also propagates.
            OrderMessageType type = OrderMessageType.fromCode(params[i++]);
            switch (type) {
                case ADD: {
                    // Add fields: price, side (A means bid), quantity, order id, customer
                    // identity, order type, source id, then an optional offer-type letter
                    // defaulting to L. E.g. "B:XYZ:A:2550:A:100:7:c:t:s" calls onPriceUpdate(2550,
                    // true, 100.0f, 7).
                    int price = Integer.valueOf(params[i++]);
                    boolean isBid = "A".equals(params[i++]);
                    float quantity = Float.valueOf(params[i++]);
                    int orderId = Integer.valueOf(params[i++]);
                    String customerIdentity = params[i++];
                    String orderType = params[i++];
                    String sourceId = params[i++];
                    String offerType = "L"; // default offer type
                    if (params.length > i) {
                        offerType = params[i++];
                    }
                    listener.onPriceUpdate(price, isBid, quantity, orderId);
                    OfferType offer = OfferType.fromCode(offerType);
                    // Unknown offer types and best-price or market-price offers are only traced;
                    // the listener has already been called for them.
                    if (offer == null || offer.isOneOf(OfferType.OFFER_AT_THE_BEST_PRICE, OfferType.OFFER_AT_MARKET_PRICE)) {
                        Log.trace("Order with type " + OfferType.fromCode(offerType) + " found: " + input);
                    }
                    break;
                }
                case UPDATE: {
                    // Update fields: order id, previous size, side, new price (may be fractional),
                    // new size, customer identity, order type, source id, optional offer type.
                    int orderId = Integer.valueOf(params[i++]);
                    int prevSize = Integer.valueOf(params[i++]);
                    boolean isBid = "A".equals(params[i++]);
                    float newPrice = Float.valueOf(params[i++]);
                    int newSize = Integer.valueOf(params[i++]);
                    String customerIdentity = params[i++];
                    String orderType = params[i++];
                    String sourceId = params[i++];
                    String offerType = "L"; // default offer type
                    if (params.length > i) {
                        offerType = params[i++];
                    }
                    listener.onTradeUpdate(orderId, prevSize, isBid, newPrice, newSize);
                    OfferType offer = OfferType.fromCode(offerType);
                    if (offer == null || offer.isOneOf(OfferType.OFFER_AT_THE_BEST_PRICE, OfferType.OFFER_AT_MARKET_PRICE)) {
                        Log.trace("Order with type " + OfferType.fromCode(offerType) + " found: " + input);
                    }
                    break;
                }
                case REMOVE: {
                    // The number of fields after the order id picks the callback: none gives
                    // onCancel, a side alone gives onActivate, and a side plus size gives
                    // onSizeUpdate. E.g. "B:XYZ:D:7:V:50" calls onSizeUpdate(7, false, 50).
                    int orderId = Integer.valueOf(params[i++]);
                    if (params.length > i) {
                        boolean isBid = "A".equals(params[i++]);
                        if (params.length > i) {
                            int newSize = Integer.valueOf(params[i++]);
                            listener.onSizeUpdate(orderId, isBid, newSize);
                        } else {
                            listener.onActivate(orderId, isBid);
                        }
                    } else {
                        listener.onCancel(orderId);
                    }

                    break;
                }
                case END: {
                    listener.finish();
                    break;
                }
                default:
                    throw new RuntimeException("Invalid format of message");
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // Only missing fields are caught: a line shorter than its action needs is logged and
            // dropped.
            Log.warn("Some unknown message in input stream " + input + " " + e);
        }
    }

    @Override
    public Collection<ResponseType> getExpectedResponses() {
        return Arrays.asList(ResponseType.BQT);
    }
}

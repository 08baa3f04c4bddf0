/*
 * Maps the offer-type letter that may end an order book line to a constant, case-insensitively.
 * fromCode gives null for an unknown letter, and isOneOf tests membership in a given set of
 * constants.
 */
package velox.bookmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public enum  OfferType {
    LIMITED_PRICE_OFFER("L"),
    OFFER_WITH_OPEN_PRICE("U"),
    OFFER_AT_THE_BEST_PRICE("D"),
    OFFER_AT_MARKET_PRICE("E");

    private final String code;

    /**
     * Filled lazily from the constructor, since the constants are built before any other static
     * initialization of the enum.
     */
    private static Map<String, OfferType> byCode;

    OfferType(String code) {
        this.code = code;
        register(this, this.code);
    }

    public static OfferType fromCode(String code) {
        return byCode.get(StringUtils.upperCase(code));
    }

    public boolean isOneOf(OfferType... types) {
        for (OfferType type : types) {
            if (this == type) {
                return true;
            }
        }
        return false;
    }

    private void register(OfferType messageType, String code) {
        if (byCode == null) {
            byCode = new ConcurrentHashMap<>();
        }
        byCode.put(StringUtils.upperCase(code), messageType);
    }
}

/*
 * Maps the action letter in the third field of an order book line to ADD, UPDATE, REMOVE or END.
 * Lookups upper-case the letter, and an unknown letter gives null.
 */
package velox.bookmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public enum OrderMessageType {
    ADD("A"),
    UPDATE("U"),
    REMOVE("D"),
    END("E");

    private final String code;

    /**
     * Filled from the constructor because the constants exist before the enum's other static setup
     * runs.
     */
    private static Map<String, OrderMessageType> byCode;

    OrderMessageType(String code) {
        this.code = code;
        register(this, this.code);
    }

    private void register(OrderMessageType messageType, String code) {
        if (byCode == null) {
            byCode = new ConcurrentHashMap<>();
        }
        byCode.put(StringUtils.upperCase(code), messageType);
    }

    public static OrderMessageType fromCode(String code) {
        return byCode.get(StringUtils.upperCase(code));
    }
}

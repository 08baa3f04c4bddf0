package velox.bookmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public enum TradeMessageType {
    NEW_TRADE("A"),
    REMOVE_TRADE("D"),
    REMOVE_ADD_TRADES("R"),
    END("E");

    private final String code;

    /**
     * Created inside register() because the constructors run before static initializers. A field
     * initializer would discard the entries.
     */
    private static Map<String, TradeMessageType> byCode;

    TradeMessageType(String code) {
        this.code = code;
        register(this, this.code);
    }

    private void register(TradeMessageType messageType, String code) {
        if (byCode == null) {
            byCode = new ConcurrentHashMap<>();
        }
        byCode.put(StringUtils.upperCase(code), messageType);
    }

    /**
     * The lookup ignores case. An unknown code returns null, and switching on that null throws.
     */
    public static TradeMessageType fromCode(String code) {
        return byCode.get(StringUtils.upperCase(code));
    }
}

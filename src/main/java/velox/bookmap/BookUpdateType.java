/*
 * Order book update kinds tied to numeric codes, with a static code-to-constant lookup filled as
 * each constant is built.
 */
package velox.bookmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Order book update types, looked up by their numeric code.
 */
public enum BookUpdateType {
    CURRENT_POSITION(1), ALL_OFFERS_WITH_BETTER_PRICE(2), ALL_OFFERS(3);

    private final Integer code;
    private static Map<Integer, BookUpdateType> byCode;

    BookUpdateType(int code) {
        this.code = code;
        register(this.code, this);
    }

    private static void register(Integer code, BookUpdateType entity) {
        // Constants are built before static initialisers run, so the map is created lazily on
        // first registration.
        if (byCode == null) {
            byCode = new ConcurrentHashMap<>();
        }
        byCode.put(code, entity);
    }

    public static BookUpdateType fromCode(Integer code) {
        return byCode.get(code);
    }

    public Integer getCode() {
        return code;
    }
}

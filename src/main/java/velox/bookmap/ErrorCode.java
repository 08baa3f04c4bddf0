/*
 * Lists the known server errors with their wire code, text and number. It resolves a received
 * number back to a constant and builds the "E:number:code[:params]" string that ErrorHandler later
 * splits on colons.
 */
package velox.bookmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum ErrorCode {
    CONNECTION_LOST("Error 000.1", "Connection Lost", 10001),
    CONNECTION_REFUSED("Error 000.2", "Connection Refused", 10002),
    INVALID_COMMAND("Error 001", "Invalid Command", 1),
    SYMBOL_NOT_FOUND("Error 002", "Symbol not found", 2),
    SIMULTANEOUS_LOGIN("Error 006", "another connection made with the same login", 6);

    private final String code;

    private final String description;

    private final Integer number;

    ErrorCode(String code, String description, Integer number) {
        this.code = code;
        this.description = description;
        this.number = number;
        register(number, this);
    }

    /**
     * Filled from each constructor. It has no initializer because enum constants are built before
     * the rest of the class's static initialization, and an initializer would replace the map they
     * filled.
     */
    private static Map<Integer, ErrorCode> byNumber;

    private static void register(Integer number, ErrorCode errorCode) {
        if (byNumber == null) {
            byNumber = new ConcurrentHashMap<>();
        }
        byNumber.put(number, errorCode);
    }

    /**
     * Returns null for an unregistered number, which ErrorHandler logs as an unknown error.
     */
    public static ErrorCode fromNumber(Integer errorCode) {
        return byNumber.get(errorCode);
    }

    public String toWirePrefix(){
        return "E:" + getNumber() + ":" + getCode();
    }
    
    /**
     * Joins params with single spaces after a colon, e.g. SYMBOL_NOT_FOUND.format("X", "Y") gives
     * "E:2:Error 002:X Y"; with no params only the prefix is returned.
     */
    public String format(String... params) {
        if (params.length > 0) {
            StringBuilder result = new StringBuilder();
            for (String param : params) {
                result.append(param).append(" ");
            }
            return toWirePrefix() + ":" + result.substring(0, result.length() - 1);
        }
        return toWirePrefix();
    }

    public String getCode() {
        return code;
    }

    public Integer getNumber() {
        return number;
    }
}

/*
 * Maps each event type to a short code and maps a code back to its constant through an array
 * lookup table.
 */
package velox.bookmap;

public enum EventType2 {
    INSTRUMENT_ADDED(0),
    TRADE(1),
    DEPTH(2),
    MARKET_MODE(6),
    ORDER_UPDATED(3),
    ORDER_EXECUTED(4),
    USER_DATA(5),
    USER_MESSAGE(7),
    OLHC(8),
    DIRECT_TRADE(9),
    ICEBERG(10),
    MBO_SEND(11),
    MBO_REPLACE(12),
    MBO_CANCEL(13);

    private static final EventType2[] byCode;
    public final short code;

    static {
        // The table is sized from the code of the last declared constant, 13, which gives 14
        // slots, even though codes are not in declaration order.
        short maxCode = 0;
        for (EventType2 messageType : values()) {
            maxCode = messageType.code;
        }
        byCode = new EventType2[maxCode + 1];
        for (EventType2 messageType : values()) {
            byCode[messageType.code] = messageType;
        }
    }

    EventType2(int code) {
        this.code = (short) code;
    }

    /**
     * Returns null for any code at or beyond the table length, such as 14.
     */
    public static EventType2 fromCode(int code) {
        EventType2 messageType = null;
        if (code < byCode.length) {
            messageType = byCode[code];
        }
        return messageType;
    }
}

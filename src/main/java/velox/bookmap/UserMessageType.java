/*
 * Maps user message types to integer codes, which BinaryRecordWriter writes ahead of each user
 * message, and resolves codes back to constants through a lookup table.
 */
package velox.bookmap;

public enum UserMessageType {
    RESET_DEPTH_USER_MESSAGE(0);

    private static final UserMessageType[] byCode;
    public final int code;

    static {
        int maxCode = 0;
        for (UserMessageType messageType : values()) {
            maxCode = messageType.code;
        }
        byCode = new UserMessageType[maxCode + 1];
        for (UserMessageType messageType : values()) {
            byCode[messageType.code] = messageType;
        }
    }

    UserMessageType(int code) {
        this.code = code;
    }

    /**
     * Codes at or beyond the table length return null; with the single constant, that starts at 1.
     */
    public static UserMessageType fromCode(int code) {
        UserMessageType messageType = null;
        if (code < byCode.length) {
            messageType = byCode[code];
        }
        return messageType;
    }
}

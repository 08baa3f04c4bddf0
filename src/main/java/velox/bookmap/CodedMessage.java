/*
 * Pairs an integer code with a message text, both set in the constructor and read through getters.
 */
package velox.bookmap;

public class CodedMessage {

    private int code;
    private String message;

    public CodedMessage(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

}

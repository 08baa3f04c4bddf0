/*
 * Lists the kinds of server line ResponseParser tells apart, with membership tests against a given
 * set of kinds.
 */
package velox.bookmap;

public enum ResponseType {

    ERROR,
    USERNAME,
    PASSWORD,
    SUCCESSFUL_LOGIN,
    UNSUCCESSFUL_LOGIN,
    SYN,
    ACK,
    STYLE,
    BQT,
    SQT,
    GQT,
    ;

    /**
     * With no arguments the result is false; SYN.matchesAny(SYN, ACK) is true.
     */
    public boolean matchesAny(ResponseType... responseTypes) {
        if (responseTypes.length > 0) {
            for (ResponseType responseType : responseTypes) {
                if (this.equals(responseType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The exact opposite of matchesAny: with no arguments the result is true, and
     * ACK.matchesNone(SYN) is true.
     */
    public boolean matchesNone(ResponseType... responseTypes) {
        if (responseTypes.length > 0) {
            for (ResponseType responseType : responseTypes) {
                if (this.equals(responseType)) {
                    return false;
                }
            }
        }
        return true;
    }
}

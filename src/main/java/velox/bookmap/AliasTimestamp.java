/*
 * Immutable alias-and-timestamp message; the boxed Long argument is unboxed, so passing null
 * throws NullPointerException.
 */
package velox.bookmap;

public class AliasTimestamp implements TimedThreadRelay.UserMessage, Item {
    public final String alias;
    public final long timestamp;

    public AliasTimestamp(String alias, Long timestamp) {
        this.alias = alias;
        this.timestamp = timestamp;
    }
}

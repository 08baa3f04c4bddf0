/*
 * Immutable message pairing an alias with a Runnable callback to run for it.
 */
package velox.bookmap;

public class AliasedCallback implements TimedThreadRelay.UserMessage {
    public final String alias;
    public final Runnable callback;

    public AliasedCallback(String alias, Runnable callback) {
        this.alias = alias;
        this.callback = callback;
    }
}

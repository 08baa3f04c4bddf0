/*
 * Pairs an alias with a callback to run, marked as a time-sensitive message for the time request
 * relay.
 */
package velox.bookmap;

public class AliasedRunnableEntry implements TimeRequestRelay.TimeSensitiveMessage {
    public final String alias;
    public final Runnable callback;

    public AliasedRunnableEntry(String alias, Runnable callback) {
        this.alias = alias;
        this.callback = callback;
    }
}

/*
 * Pairs an alias with a numeric id, marked both as a time-sensitive message and as a profile
 * update.
 */
package velox.bookmap;

public class AliasedIdEvent implements TimeRequestRelay.TimeSensitiveMessage, ProfileUpdate {
    public final String alias;
    public final long id;

    public AliasedIdEvent(String alias, Long id) {
        this.alias = alias;
        // The id parameter is a boxed Long unboxed here, so passing null throws
        // NullPointerException.
        this.id = id;
    }
}

/*
 * Carries one immutable id as a profile update, with no alias attached.
 */
package velox.bookmap;

public class TimestampedIdEvent implements ProfileUpdate{
    public final long id;

    public TimestampedIdEvent(long id) {
        this.id = id;
    }
}

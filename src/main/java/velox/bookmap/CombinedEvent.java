package velox.bookmap;

/**
 * Marker class which can attribute event to several event types, namely, {@link Event2} and
 * {@link ProfileUpdate}.
 */
public class CombinedEvent implements Event2, ProfileUpdate {
}

package velox.bookmap;

/** Marker of events that can carry profile updates */
public interface ProfileUpdate {
}

package velox.bookmap;

/**
 * Marker for user messages asking to configure an instrument pair (see {@link PairConfig}).
 */
public interface PairConfigMessage {
}

package velox.bookmap;

/**
 * Marker interface for objects carrying an alias
 */
public interface Aliased {
}

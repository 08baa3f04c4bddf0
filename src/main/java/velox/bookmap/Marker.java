/*
 * Empty type with no methods; DataListener.onMarker receives values of it.
 */
package velox.bookmap;

public interface Marker {
}

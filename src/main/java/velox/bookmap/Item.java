/*
 * Marker interface with no methods that ties several value classes together.
 */
package velox.bookmap;

public interface Item {
}

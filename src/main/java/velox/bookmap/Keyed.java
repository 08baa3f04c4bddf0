/*
 * Marker interface with no methods, implemented here by AliasedKey.
 */
package velox.bookmap;

public interface Keyed {
}

/*
 * Marker interface with no methods, implemented here by EmptyPayload.
 */
package velox.bookmap;

public interface Payload {
}

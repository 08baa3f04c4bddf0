/*
 * Marker annotation with no elements and default CLASS retention, so reflection cannot see it.
 */
package velox.api.layer1.activation;

public @interface Layer1ApiPublic {
}

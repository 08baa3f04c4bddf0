/*
 * Remapper for version steps that need no call rewriting; it keeps the empty default.
 */
package velox.bookmap;

public class NoOpRemapper implements InvocationRemapper {
}

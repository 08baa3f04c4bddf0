/*
 * Declares an object that reports an alias together with a double value for it.
 */
package velox.bookmap;

public interface AliasedValueProvider {
    String getAlias();
    double getValue();
}

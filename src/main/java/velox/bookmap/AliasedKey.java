/*
 * Immutable key object that wraps a single alias string.
 */
package velox.bookmap;

public class AliasedKey implements Keyed {
    public final String alias;

    public AliasedKey(String alias) {
        this.alias = alias;
    }
}

package velox.bookmap;

/**
 * Simple holder of an alias
 */
public class AliasedItem implements Aliased {

    /**
     * Fixed at construction and readable only through getAlias.
     */
    private final String alias;

    public AliasedItem(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}

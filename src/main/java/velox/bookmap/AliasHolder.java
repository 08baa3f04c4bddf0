package velox.bookmap;

/** Simple wrapper holding an alias */
public class AliasHolder {
    /**
     * The alias is stored as given; null is not rejected here.
     */
    public final String alias;

    public AliasHolder(String alias) {
        this.alias = alias;
    }
}

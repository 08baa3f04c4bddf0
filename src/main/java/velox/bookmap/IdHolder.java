/*
 * Immutable Item wrapping a single long id.
 */
package velox.bookmap;

public class IdHolder implements Item {
    public final long id;

    public IdHolder(long id) {
        this.id = id;
    }
}

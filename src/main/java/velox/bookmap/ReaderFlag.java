/*
 * Holds a single mutable enabled switch that starts false.
 */
package velox.bookmap;

public final class ReaderFlag {

    public boolean enabled = false;

}

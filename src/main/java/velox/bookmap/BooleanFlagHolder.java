/*
 * Wraps one public, mutable boolean so holders of the same object see each other's changes.
 */
package velox.bookmap;

public class BooleanFlagHolder {
    public boolean flag;

    public BooleanFlagHolder(boolean flag) {
        this.flag = flag;
    }
}

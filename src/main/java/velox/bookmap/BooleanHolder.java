/*
 * Mutable boolean box whose flag field can be changed in place.
 */
package velox.bookmap;

public class BooleanHolder {
    public boolean flag;

    public BooleanHolder(boolean value) {
        this.flag = value;
    }
}

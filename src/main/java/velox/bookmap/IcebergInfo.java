/*
 * Immutable holder for an alias, a side, a size and a price, with a toString that lists all four
 * fields.
 */
package velox.bookmap;

public class IcebergInfo {
    public final String alias;
    public final boolean isBid;
    public final int size;
    public final double price;

    public IcebergInfo(String alias, boolean isBid, int size, double price) {
        this.alias = alias;
        this.size = size;
        this.price = price;
        this.isBid = isBid;
    }

    @Override
    public String toString() {
        return "IcebergInfo [alias=" + alias + ", isBid=" + isBid + ", size=" + size + ", price=" + price + "]";
    }
}

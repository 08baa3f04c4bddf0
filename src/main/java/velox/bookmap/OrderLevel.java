/*
 * Immutable price-level entry for one alias and side, compared by value on all four fields so it
 * can serve as a map or set key.
 */
package velox.bookmap;

public class OrderLevel {
    public final String alias;
    public final boolean isBid;
    public final int price;
    public final int size;

    public OrderLevel(String alias, boolean isBid, int price, int size) {
        this.alias = alias;
        this.isBid = isBid;
        this.price = price;
        this.size = size;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OrderLevel that = (OrderLevel) o;

        if (isBid != that.isBid) return false;
        if (price != that.price) return false;
        if (size != that.size) return false;
        return alias != null ? alias.equals(that.alias) : that.alias == null;
    }

    @Override
    public int hashCode() {
        // Example: alias null, bid, price 5, size 2 gives 0, then 31*0+1 = 1, then 31+5 = 36, then
        // 36*31+2 = 1118.
        int result = alias != null ? alias.hashCode() : 0;
        result = 31 * result + (isBid ? 1 : 0);
        result = 31 * result + price;
        result = 31 * result + size;
        return result;
    }

    @Override
    public String toString() {
        // The output starts with a space and quotes the alias, e.g. alias:"X", isBid:true,
        // price:5, size:2.
        return String.format(" alias:\"%s\", isBid:%b, price:%d, size:%d",alias, isBid, price, size);
    }
}

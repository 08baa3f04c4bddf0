package velox.bookmap;

/** One order of IcebergOrderBook: its queue position, price in ticks, size and the filled / remaining parts. */
public class IcebergOrder {
    public int position;
    public final int price;
    public int size;
    public int remaining;
    public int filled = 0;

    public IcebergOrder(int position, int price, int size) {
        this.position = position;
        this.price = price;
        this.size = size;
        this.remaining = size;
    }
}

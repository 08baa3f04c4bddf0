package velox.bookmap;

public class RawTick {
    private final long time;
    private final double price;
    private final long size;
    private final int flag;

    public RawTick(long time, double price, long size, int flag) {
        this.time = time;
        this.price = price;
        this.size = size;
        this.flag = flag;
    }

    public long getTime() {
        return time;
    }

    public double getPrice() {
        return price;
    }

    public long getSize() {
        return size;
    }

    public int getFlag() {
        return flag;
    }
}

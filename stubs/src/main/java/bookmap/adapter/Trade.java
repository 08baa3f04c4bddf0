// Stand-in for the .NET-bridge proxy bookmap.adapter.Trade: only the members this project calls.
package bookmap.adapter;

public class Trade {
    private final long timeStamp;
    private final double price;
    private final int size;
    private final int aggressor;

    public Trade(long timeStamp, double price, int size, int aggressor) {
        this.timeStamp = timeStamp;
        this.price = price;
        this.size = size;
        this.aggressor = aggressor;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public double getPrice() {
        return price;
    }

    public int getSize() {
        return size;
    }

    public int getAggressor() {
        return aggressor;
    }
}

// Stand-in for the dxFeed ORCS class com.dxfeed.orcs.qd.PriceLevelCandle: only the members this project calls.
package com.dxfeed.orcs.qd;

import com.dxfeed.event.market.OrderSource;

public class PriceLevelCandle {
    private long time;
    private double price;
    private int bidSize;
    private int askSize;
    private OrderSource source;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getBidSize() {
        return bidSize;
    }

    public void setBidSize(int bidSize) {
        this.bidSize = bidSize;
    }

    public int getAskSize() {
        return askSize;
    }

    public void setAskSize(int askSize) {
        this.askSize = askSize;
    }

    public OrderSource getSource() {
        return source;
    }

    public void setSource(OrderSource source) {
        this.source = source;
    }

    @Override
    public String toString() {
        return "PriceLevelCandle{time=" + time + ", price=" + price + ", bidSize=" + bidSize + ", askSize=" + askSize
                + ", source=" + source + "}";
    }
}

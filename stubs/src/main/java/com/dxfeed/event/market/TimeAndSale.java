// Stand-in for the dxFeed API class com.dxfeed.event.market.TimeAndSale: only the members this project calls.
package com.dxfeed.event.market;

public class TimeAndSale extends MarketEvent {
    private long timeNanos;
    private double price;
    private long size;
    private Side aggressorSide;
    private boolean validTick;

    public long getTimeNanos() {
        return timeNanos;
    }

    public void setTimeNanos(long timeNanos) {
        this.timeNanos = timeNanos;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public Side getAggressorSide() {
        return aggressorSide;
    }

    public void setAggressorSide(Side aggressorSide) {
        this.aggressorSide = aggressorSide;
    }

    public boolean isValidTick() {
        return validTick;
    }

    public void setValidTick(boolean validTick) {
        this.validTick = validTick;
    }

    @Override
    public String toString() {
        return "TimeAndSale{" + getEventSymbol() + ", timeNanos=" + timeNanos + ", price=" + price + ", size=" + size
                + ", aggressorSide=" + aggressorSide + ", validTick=" + validTick + "}";
    }
}

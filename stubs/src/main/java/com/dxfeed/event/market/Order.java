// Stand-in for the dxFeed API class com.dxfeed.event.market.Order: only the members this project calls.
package com.dxfeed.event.market;

public class Order extends MarketEvent {
    private long index;
    private Scope scope;
    private long timeNanos;
    private double price;
    private long size;
    private Side orderSide;

    public long getIndex() {
        return index;
    }

    public void setIndex(long index) {
        this.index = index;
    }

    public Scope getScope() {
        return scope;
    }

    public void setScope(Scope scope) {
        this.scope = scope;
    }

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

    public Side getOrderSide() {
        return orderSide;
    }

    public void setOrderSide(Side orderSide) {
        this.orderSide = orderSide;
    }

    @Override
    public String toString() {
        return "Order{" + getEventSymbol() + ", scope=" + scope + ", timeNanos=" + timeNanos + ", price=" + price
                + ", size=" + size + ", side=" + orderSide + "}";
    }
}

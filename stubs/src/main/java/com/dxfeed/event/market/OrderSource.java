// Stand-in for the dxFeed API class com.dxfeed.event.market.OrderSource: only the members this project calls.
package com.dxfeed.event.market;

public final class OrderSource {
    public static final OrderSource DEFAULT = new OrderSource(0, "DEFAULT");
    public static final OrderSource NTV = new OrderSource(1, "NTV");
    public static final OrderSource DEX = new OrderSource(2, "DEX");
    public static final OrderSource GLBX = new OrderSource(3, "GLBX");
    public static final OrderSource ICE = new OrderSource(4, "ICE");

    private final int id;
    private final String name;

    private OrderSource(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public static OrderSource valueOf(int id) {
        for (OrderSource source : new OrderSource[] { DEFAULT, NTV, DEX, GLBX, ICE }) {
            if (source.id == id) {
                return source;
            }
        }
        throw new IllegalArgumentException("unknown order source " + id);
    }

    public int id() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}

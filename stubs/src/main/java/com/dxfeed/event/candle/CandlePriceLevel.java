// Stand-in for the dxFeed API class com.dxfeed.event.candle.CandlePriceLevel: only the members this project calls.
package com.dxfeed.event.candle;

public final class CandlePriceLevel {
    private final double value;

    private CandlePriceLevel(double value) {
        this.value = value;
    }

    public static CandlePriceLevel valueOf(double value) {
        return new CandlePriceLevel(value);
    }

    @Override
    public String toString() {
        return value == (long) value ? Long.toString((long) value) : Double.toString(value);
    }
}

// Stand-in for the dxFeed API class com.dxfeed.event.candle.CandlePeriod: only the members this project calls.
package com.dxfeed.event.candle;

public final class CandlePeriod {
    private final double value;
    private final CandleType type;

    private CandlePeriod(double value, CandleType type) {
        this.value = value;
        this.type = type;
    }

    public static CandlePeriod valueOf(double value, CandleType type) {
        return new CandlePeriod(value, type);
    }

    @Override
    public String toString() {
        return (value == (long) value ? Long.toString((long) value) : Double.toString(value)) + type.code;
    }
}

// Stand-in for the dxFeed API class com.dxfeed.event.candle.CandleSymbol: only the members this project calls.
package com.dxfeed.event.candle;

public final class CandleSymbol {
    private final String symbol;

    private CandleSymbol(String symbol) {
        this.symbol = symbol;
    }

    public static CandleSymbol valueOf(String symbol) {
        return new CandleSymbol(symbol);
    }

    public static CandleSymbol valueOf(String symbol, CandlePeriod period, CandlePriceLevel priceLevel) {
        return new CandleSymbol(symbol + "{=" + period + ",pl=" + priceLevel + "}");
    }

    @Override
    public String toString() {
        return symbol;
    }
}

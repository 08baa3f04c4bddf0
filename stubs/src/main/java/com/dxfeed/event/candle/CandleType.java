// Stand-in for the dxFeed API enum com.dxfeed.event.candle.CandleType: only the constants this project names.
package com.dxfeed.event.candle;

public enum CandleType {
    SECOND("s");

    final String code;

    CandleType(String code) {
        this.code = code;
    }
}

// Stand-in for the dxFeed ORCS interface com.dxfeed.orcs.api.PriceLevelService: only the members this project calls.
package com.dxfeed.orcs.api;

import com.dxfeed.event.candle.CandleSymbol;
import com.dxfeed.event.market.Quote;
import com.dxfeed.orcs.qd.PriceLevelCandle;

import java.util.List;

public interface PriceLevelService {
    List<PriceLevelCandle> getCandles(CandleSymbol candleSymbol, int sourceId, long from, long to, String reason);

    List<Quote> getQuotes(CandleSymbol candleSymbol, long from, long to, String reason);
}

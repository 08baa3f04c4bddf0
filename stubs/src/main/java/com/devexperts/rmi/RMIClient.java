// Stand-in for the dxFeed RMI class com.devexperts.rmi.RMIClient: proxies whose calls go to the stand-in dxFeed
// server (stubs.dxfeed.DxFeedServer) over the endpoint's connection; only PriceLevelService is served there.
package com.devexperts.rmi;

import com.dxfeed.event.candle.CandleSymbol;
import com.dxfeed.event.market.Quote;
import com.dxfeed.orcs.api.PriceLevelService;
import com.dxfeed.orcs.qd.PriceLevelCandle;

import java.util.ArrayList;
import java.util.List;

import stubs.dxfeed.FeedClient;

public class RMIClient {
    private volatile FeedClient connection;

    void setConnection(FeedClient connection) {
        this.connection = connection;
    }

    public <T> T getProxy(Class<T> serviceInterface) {
        if (serviceInterface != PriceLevelService.class) {
            throw new IllegalArgumentException("no such service at the dxFeed server: " + serviceInterface.getName());
        }
        return serviceInterface.cast(new PriceLevelService() {
            @Override
            public List<PriceLevelCandle> getCandles(CandleSymbol candleSymbol, int sourceId, long from, long to,
                    String reason) {
                List<PriceLevelCandle> candles = new ArrayList<>();
                for (Object row : call("getCandles", candleSymbol, sourceId, from, to)) {
                    candles.add((PriceLevelCandle) row);
                }
                return candles;
            }

            @Override
            public List<Quote> getQuotes(CandleSymbol candleSymbol, long from, long to, String reason) {
                List<Quote> quotes = new ArrayList<>();
                for (Object row : call("getQuotes", candleSymbol, from, to)) {
                    quotes.add((Quote) row);
                }
                return quotes;
            }
        });
    }

    private List<Object> call(String method, Object... args) {
        FeedClient client = connection;
        if (client == null) {
            throw new IllegalStateException("RMI endpoint is not connected");
        }
        return client.call(method, args);
    }
}

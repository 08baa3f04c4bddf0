// Stand-in for the OnixS interface biz.onixs.cme.md.handler.event.MarketByOrderBookChangedListener: the methods this project implements.
package biz.onixs.cme.md.handler.event;

public interface MarketByOrderBookChangedListener {
    void onMarketByOrderBookChanged(MarketByOrderBookChangedEventArgs args);
}

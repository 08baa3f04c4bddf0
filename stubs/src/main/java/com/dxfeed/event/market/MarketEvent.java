// Stand-in for the dxFeed API class com.dxfeed.event.market.MarketEvent: only the members this project calls.
package com.dxfeed.event.market;

public abstract class MarketEvent {
    private String eventSymbol;

    public String getEventSymbol() {
        return eventSymbol;
    }

    public void setEventSymbol(String eventSymbol) {
        this.eventSymbol = eventSymbol;
    }
}

// Stand-in for the dxFeed API enum com.dxfeed.event.market.Side: only the constants this project names.
package com.dxfeed.event.market;

public enum Side {
    UNDEFINED, BUY, SELL
}

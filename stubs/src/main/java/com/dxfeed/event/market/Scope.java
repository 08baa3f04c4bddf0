// Stand-in for the dxFeed API enum com.dxfeed.event.market.Scope: only the constants this project names.
package com.dxfeed.event.market;

public enum Scope {
    COMPOSITE, REGIONAL, AGGREGATE, ORDER
}

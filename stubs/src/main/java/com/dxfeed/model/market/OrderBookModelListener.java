// Stand-in for the dxFeed API interface com.dxfeed.model.market.OrderBookModelListener: only the members this project calls.
package com.dxfeed.model.market;

public interface OrderBookModelListener {
    void modelChanged(Change change);

    class Change {
    }
}

// Stand-in for the dxFeed API class com.dxfeed.api.DXFeed: creates local subscriptions; events need the dxFeed server.
package com.dxfeed.api;

public class DXFeed {
    @SafeVarargs
    public final <E> DXFeedSubscription<E> createSubscription(Class<? extends E>... eventTypes) {
        return new DXFeedSubscription<>(eventTypes);
    }

    public <E> DXFeedTimeSeriesSubscription<E> createTimeSeriesSubscription(Class<? extends E> eventType) {
        return new DXFeedTimeSeriesSubscription<>(eventType);
    }
}

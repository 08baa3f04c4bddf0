// Stand-in for the dxFeed API class com.dxfeed.api.DXFeedTimeSeriesSubscription: only the members this project calls.
package com.dxfeed.api;

public class DXFeedTimeSeriesSubscription<E> extends DXFeedSubscription<E> {
    private long fromTime;

    @SuppressWarnings("unchecked")
    public DXFeedTimeSeriesSubscription(Class<? extends E> eventType) {
        super(eventType);
    }

    public synchronized void setFromTime(long fromTime) {
        this.fromTime = fromTime;
    }
}

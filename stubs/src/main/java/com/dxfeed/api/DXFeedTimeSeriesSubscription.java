// Stand-in for the dxFeed API class com.dxfeed.api.DXFeedTimeSeriesSubscription: a subscription whose symbols are
// asked from a start time (the stand-in server answers with the events since then, the oldest flagged SNAPSHOT_END).
package com.dxfeed.api;

public class DXFeedTimeSeriesSubscription<E> extends DXFeedSubscription<E> {
    private long fromTime;

    @SuppressWarnings("unchecked")
    DXFeedTimeSeriesSubscription(DXFeed feed, Class<? extends E> eventType) {
        super(feed, eventType);
    }

    public synchronized void setFromTime(long fromTime) {
        this.fromTime = fromTime;
    }

    @Override
    synchronized long fromTime() {
        return fromTime;
    }
}

// Stand-in for the dxFeed API interface com.dxfeed.api.DXFeedEventListener: only the members this project calls.
package com.dxfeed.api;

import java.util.List;

public interface DXFeedEventListener<E> {
    void eventsReceived(List<E> events);
}

// Stand-in for the dxFeed API class com.dxfeed.api.impl.DXFeedScheme: only the members this project calls.
package com.dxfeed.api.impl;

import com.devexperts.qd.DataScheme;

public final class DXFeedScheme implements DataScheme {
    private static final DXFeedScheme INSTANCE = new DXFeedScheme();

    private DXFeedScheme() {
    }

    public static DXFeedScheme getInstance() {
        return INSTANCE;
    }
}

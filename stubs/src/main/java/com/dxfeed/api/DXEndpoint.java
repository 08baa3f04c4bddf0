// Stand-in for the dxFeed API class com.dxfeed.api.DXEndpoint: only the members this project calls.
package com.dxfeed.api;

import java.util.concurrent.Executor;

public abstract class DXEndpoint {
    public enum Role { FEED }

    public enum State { NOT_CONNECTED, CONNECTED }

    public abstract DXEndpoint executor(Executor executor);

    public abstract DXEndpoint connect(String address);

    public abstract DXFeed getFeed();

    public abstract State getState();

    public abstract void disconnectAndClear();

    public abstract void close();
}

// Stand-in for the dxFeed API class com.dxfeed.api.impl.DXEndpointImpl: local state only; no dxFeed server yet.
package com.dxfeed.api.impl;

import com.devexperts.qd.QDCollector;
import com.dxfeed.api.DXEndpoint;
import com.dxfeed.api.DXFeed;

import java.util.concurrent.Executor;

public class DXEndpointImpl extends DXEndpoint {
    private final Role role;
    private final QDCollector[] collectors;
    private final DXFeed feed = new DXFeed();
    private Executor executor;
    private State state = State.NOT_CONNECTED;

    public DXEndpointImpl(Role role, QDCollector[] collectors) {
        this.role = role;
        this.collectors = collectors;
    }

    @Override
    public DXEndpoint executor(Executor executor) {
        this.executor = executor;
        return this;
    }

    @Override
    public DXEndpoint connect(String address) {
        throw new UnsupportedOperationException("stand-in dxFeed server comes with the dxFeed issue");
    }

    @Override
    public DXFeed getFeed() {
        return feed;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public void disconnectAndClear() {
        state = State.NOT_CONNECTED;
    }

    @Override
    public void close() {
        state = State.NOT_CONNECTED;
    }
}

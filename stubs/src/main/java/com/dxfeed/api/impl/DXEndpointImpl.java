// Stand-in for the dxFeed API class com.dxfeed.api.impl.DXEndpointImpl: connects to the stand-in dxFeed server
// (stubs.dxfeed.DxFeedServer) at "HOST:PORT[login=entitle:TOKEN]"; CONNECTED once the server accepts the token.
// What goes wrong is logged through log4j, as the dxFeed API does.
package com.dxfeed.api.impl;

import com.devexperts.qd.QDCollector;
import com.dxfeed.api.DXEndpoint;
import com.dxfeed.api.DXFeed;

import java.io.IOException;
import java.util.concurrent.Executor;

import org.apache.log4j.Logger;

import stubs.dxfeed.FeedClient;

public class DXEndpointImpl extends DXEndpoint {
    private static final Logger log = Logger.getLogger(DXEndpointImpl.class);

    private final Role role;
    private final QDCollector[] collectors;
    private final DXFeed feed = new DXFeed();
    private Executor executor = Runnable::run;
    private volatile State state = State.NOT_CONNECTED;
    private FeedClient client;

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
    public synchronized DXEndpoint connect(String address) {
        disconnectAndClear();
        try {
            client = new FeedClient(address, feed);
        } catch (IOException | RuntimeException e) {
            log.error("dxFeed connection to " + address.replaceAll("\\[.*", "") + " failed: " + e);
            return this;
        }
        feed.setConnection(client, executor, () -> state = State.CONNECTED, message -> {
            state = State.NOT_CONNECTED;
            log.error("dxFeed server: " + message);
        });
        client.start();
        return this;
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
    public synchronized void disconnectAndClear() {
        state = State.NOT_CONNECTED;
        if (client != null) {
            client.close();
            client = null;
            feed.setConnection(null, executor, () -> {
            }, message -> {
            });
        }
    }

    @Override
    public void close() {
        disconnectAndClear();
    }
}

// Stand-in for the dxFeed RMI class com.devexperts.rmi.RMIEndpoint: a client endpoint connected to the stand-in dxFeed
// server (stubs.dxfeed.DxFeedServer) at "HOST:PORT[login=entitle:TOKEN]".
package com.devexperts.rmi;

import com.devexperts.qd.DataScheme;

import java.io.IOException;
import java.io.UncheckedIOException;

import stubs.dxfeed.FeedClient;

public class RMIEndpoint {
    public enum Side { CLIENT }

    private final DataScheme scheme;
    private final Side side;
    private final RMIClient client = new RMIClient();
    private FeedClient connection;

    private RMIEndpoint(DataScheme scheme, Side side) {
        this.scheme = scheme;
        this.side = side;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public synchronized void connect(String address) {
        close();
        try {
            connection = new FeedClient(address, new FeedClient.Events() {
                public void connected() {
                }

                public void failed(String message) {
                }

                public void event(String type, String symbol, Object event) {
                }

                public void batchEnd() {
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        client.setConnection(connection);
        connection.start();
    }

    public RMIClient getClient() {
        return client;
    }

    public synchronized void close() {
        client.setConnection(null);
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    public static class Builder {
        private DataScheme scheme;
        private Side side;

        public Builder withScheme(DataScheme scheme) {
            this.scheme = scheme;
            return this;
        }

        public Builder withSide(Side side) {
            this.side = side;
            return this;
        }

        public RMIEndpoint build() {
            return new RMIEndpoint(scheme, side);
        }
    }
}

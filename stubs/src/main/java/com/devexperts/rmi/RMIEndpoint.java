// Stand-in for the dxFeed RMI class com.devexperts.rmi.RMIEndpoint: local builder only; no dxFeed server yet.
package com.devexperts.rmi;

import com.devexperts.qd.DataScheme;

public class RMIEndpoint {
    public enum Side { CLIENT }

    private final DataScheme scheme;
    private final Side side;
    private final RMIClient client = new RMIClient();

    private RMIEndpoint(DataScheme scheme, Side side) {
        this.scheme = scheme;
        this.side = side;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public void connect(String address) {
        throw new UnsupportedOperationException("stand-in dxFeed server comes with the dxFeed issue");
    }

    public RMIClient getClient() {
        return client;
    }

    public void close() {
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

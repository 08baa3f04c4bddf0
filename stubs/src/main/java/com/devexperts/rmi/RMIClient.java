// Stand-in for the dxFeed RMI class com.devexperts.rmi.RMIClient: only the members this project calls.
package com.devexperts.rmi;

public class RMIClient {
    public <T> T getProxy(Class<T> serviceInterface) {
        throw new UnsupportedOperationException("stand-in dxFeed server comes with the dxFeed issue");
    }
}

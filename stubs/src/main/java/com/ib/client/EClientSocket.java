// Stand-in for the IB TWS API class com.ib.client.EClientSocket: only the calls this project makes; no TWS wire yet.
package com.ib.client;

public class EClientSocket {
    private static final String NO_TWS = "stand-in TWS comes with the IB issue";

    private final EWrapper wrapper;
    private boolean connected;

    public EClientSocket(EWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public void eConnect(String host, int port, int clientId) {
        throw new UnsupportedOperationException(NO_TWS);
    }

    public boolean isConnected() {
        return connected;
    }

    public void eDisconnect() {
        connected = false;
    }

    public void reqAccountUpdates(boolean subscribe, String acctCode) {
        throw new UnsupportedOperationException(NO_TWS);
    }

    public void reqContractDetails(int reqId, Contract contract) {
        throw new UnsupportedOperationException(NO_TWS);
    }

    public void reqMktData(int tickerId, Contract contract, String genericTickList, boolean snapshot) {
        throw new UnsupportedOperationException(NO_TWS);
    }

    public void cancelMktData(int tickerId) {
        throw new UnsupportedOperationException(NO_TWS);
    }

    public void reqMktDepth(int tickerId, Contract contract, int numRows) {
        throw new UnsupportedOperationException(NO_TWS);
    }

    public void cancelMktDepth(int tickerId) {
        throw new UnsupportedOperationException(NO_TWS);
    }

    public void reqHistoricalData(int tickerId, Contract contract, String endDateTime, String durationStr,
            String barSizeSetting, String whatToShow, int useRTH, int formatDate) {
        throw new UnsupportedOperationException(NO_TWS);
    }

    public void placeOrder(int id, Contract contract, Order order) {
        throw new UnsupportedOperationException(NO_TWS);
    }

    public void cancelOrder(int id) {
        throw new UnsupportedOperationException(NO_TWS);
    }

    public void reqOpenOrders() {
        throw new UnsupportedOperationException(NO_TWS);
    }

    public void reqAutoOpenOrders(boolean autoBind) {
        throw new UnsupportedOperationException(NO_TWS);
    }
}

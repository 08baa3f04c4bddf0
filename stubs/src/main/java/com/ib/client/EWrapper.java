// Stand-in for the IB TWS API interface com.ib.client.EWrapper: the callbacks IbConnection and TwsProvider implement.
package com.ib.client;

public interface EWrapper {
    void error(Exception e);

    void error(String str);

    void error(int id, int errorCode, String errorMsg);

    void connectionClosed();

    void tickPrice(int tickerId, int field, double price, int canAutoExecute);

    void tickSize(int tickerId, int field, int size);

    void tickString(int tickerId, int field, String value);

    void tickGeneric(int tickerId, int tickType, double value);

    void tickOptionComputation(int tickerId, int field, double impliedVol, double delta, double optPrice,
            double pvDividend, double gamma, double vega, double theta, double undPrice);

    void tickEFP(int tickerId, int tickType, double basisPoints, String formattedBasisPoints,
            double totalDividends, int holdDays, String futureExpiry, double dividendImpact,
            double dividendsToExpiry);

    void tickSnapshotEnd(int reqId);

    void marketDataType(int reqId, int marketDataType);

    void orderStatus(int orderId, String status, int filled, int remaining, double avgFillPrice, int permId,
            int parentId, double lastFillPrice, int clientId, String whyHeld);

    void openOrder(int orderId, Contract contract, Order order, OrderState orderState);

    // only TwsProvider implements this one; IbConnection gets the empty default
    default void openOrderEnd() {
    }

    void updatePortfolio(Contract contract, int position, double marketPrice, double marketValue,
            double averageCost, double unrealizedPNL, double realizedPNL, String accountName);

    void updateAccountValue(String key, String value, String currency, String accountName);

    void updateAccountTime(String timeStamp);

    void accountDownloadEnd(String accountName);

    void nextValidId(int orderId);

    void contractDetails(int reqId, ContractDetails contractDetails);

    void bondContractDetails(int reqId, ContractDetails contractDetails);

    void contractDetailsEnd(int reqId);

    void execDetails(int orderId, Contract contract, Execution execution);

    void execDetailsEnd(int reqId);

    void updateMktDepth(int tickerId, int position, int operation, int side, double price, int size);

    void updateMktDepthL2(int tickerId, int position, String marketMaker, int operation, int side,
            double price, int size);

    void updateNewsBulletin(int msgId, int msgType, String message, String origExchange);

    void managedAccounts(String accountsList);

    void receiveFA(int faDataType, String xml);

    void historicalData(int reqId, String date, double open, double high, double low, double close,
            int volume, int count, double WAP, boolean hasGaps);

    void realtimeBar(int reqId, long time, double open, double high, double low, double close, long volume,
            double WAP, int count);

    void scannerParameters(String xml);

    void scannerData(int reqId, int rank, ContractDetails contractDetails, String distance, String benchmark,
            String projection, String legsStr);

    void scannerDataEnd(int reqId);

    void currentTime(long time);

    void fundamentalData(int reqId, String data);

    void deltaNeutralValidation(int reqId, UnderComp underComp);
}

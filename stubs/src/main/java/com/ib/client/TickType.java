// Stand-in for the IB TWS API class com.ib.client.TickType: only the tick field ids this project uses.
package com.ib.client;

public class TickType {
    public static final int BID_SIZE = 0;
    public static final int BID = 1;
    public static final int ASK = 2;
    public static final int ASK_SIZE = 3;
}

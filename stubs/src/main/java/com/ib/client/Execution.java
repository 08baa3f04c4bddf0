// Stand-in for the IB TWS API class com.ib.client.Execution: only the members this project calls.
package com.ib.client;

public class Execution {
    public String m_execId;
    public String m_time;
    public String m_side;
    public int m_shares;
    public double m_price;
    public double m_avgPrice;
    public int m_permId;

    public Execution() {
    }
}

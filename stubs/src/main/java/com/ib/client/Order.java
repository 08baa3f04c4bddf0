// Stand-in for the IB TWS API class com.ib.client.Order: only the members this project calls.
package com.ib.client;

public class Order {
    public int m_orderId;
    public int m_permId;
    public String m_action;
    public int m_totalQuantity;
    public String m_orderType;
    public double m_lmtPrice;
    public double m_auxPrice;
    public String m_tif;
    public boolean m_outsideRth;
    public boolean m_notHeld;

    public Order() {
    }
}

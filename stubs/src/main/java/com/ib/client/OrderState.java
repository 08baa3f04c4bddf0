// Stand-in for the IB TWS API class com.ib.client.OrderState: only the members this project calls.
package com.ib.client;

public class OrderState {
    public String m_status;

    public OrderState() {
    }
}

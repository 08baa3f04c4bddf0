// Stand-in for the IB TWS API class com.ib.client.Contract: only the members this project calls.
package com.ib.client;

public class Contract {
    public String m_symbol;
    public String m_localSymbol;
    public String m_secType;
    public String m_exchange;
    public String m_primaryExch;
    public String m_currency;
    public String m_multiplier;

    public Contract() {
    }
}

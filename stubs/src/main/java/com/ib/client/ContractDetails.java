// Stand-in for the IB TWS API class com.ib.client.ContractDetails: only the members this project calls.
package com.ib.client;

public class ContractDetails {
    public Contract m_summary = new Contract();
    public double m_minTick;
    public int m_priceMagnifier;
    public String m_longName;

    public ContractDetails() {
    }
}

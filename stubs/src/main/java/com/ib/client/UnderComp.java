// Stand-in for the IB TWS API class com.ib.client.UnderComp: this project only passes it through EWrapper.
package com.ib.client;

public class UnderComp {
}

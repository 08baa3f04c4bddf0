// Stand-in for the dxFeed QD interface com.devexperts.qd.QDHistory: only the members this project calls.
package com.devexperts.qd;

public interface QDHistory extends QDCollector {
}

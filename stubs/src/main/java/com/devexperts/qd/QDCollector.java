// Stand-in for the dxFeed QD interface com.devexperts.qd.QDCollector: only the members this project calls.
package com.devexperts.qd;

public interface QDCollector {
}

// Stand-in for the dxFeed QD interface com.devexperts.qd.QDTicker: only the members this project calls.
package com.devexperts.qd;

public interface QDTicker extends QDCollector {
}

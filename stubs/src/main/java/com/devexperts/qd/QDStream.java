// Stand-in for the dxFeed QD interface com.devexperts.qd.QDStream: only the members this project calls.
package com.devexperts.qd;

public interface QDStream extends QDCollector {
}

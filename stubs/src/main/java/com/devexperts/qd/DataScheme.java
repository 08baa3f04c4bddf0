// Stand-in for the dxFeed QD interface com.devexperts.qd.DataScheme: only the members this project calls.
package com.devexperts.qd;

public interface DataScheme {
}

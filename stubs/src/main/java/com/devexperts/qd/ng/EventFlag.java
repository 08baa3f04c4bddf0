// Stand-in for the dxFeed QD enum com.devexperts.qd.ng.EventFlag: only the members this project calls.
package com.devexperts.qd.ng;

public enum EventFlag {
    SNAPSHOT_END(0x08), SNAPSHOT_SNIP(0x10);

    private final int flag;

    EventFlag(int flag) {
        this.flag = flag;
    }

    public boolean in(int eventFlags) {
        return (eventFlags & flag) != 0;
    }
}

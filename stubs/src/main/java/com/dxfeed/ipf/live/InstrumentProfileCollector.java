// Stand-in for the dxFeed API class com.dxfeed.ipf.live.InstrumentProfileCollector: only the members this project calls.
package com.dxfeed.ipf.live;

import com.dxfeed.ipf.InstrumentProfile;

import java.util.ArrayList;
import java.util.List;

public class InstrumentProfileCollector {
    private final List<InstrumentProfile> profiles = new ArrayList<>();

    synchronized void add(InstrumentProfile profile) {
        profiles.add(profile);
    }

    public synchronized Iterable<InstrumentProfile> view() {
        return new ArrayList<>(profiles);
    }
}

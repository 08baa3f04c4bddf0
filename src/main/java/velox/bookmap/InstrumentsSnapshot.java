/*
 * Event carrying a map of instruments keyed by alias, taken at construction time.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.Map;

import velox.api.layer1.data.InstrumentInfo;

/**
 * Snapshot message carrying a copy of the given instruments.
 */
public class InstrumentsSnapshot implements Event2 {
    public Map<String, InstrumentInfo> instruments;

    /**
     * Shallow copy: later changes to the caller's map don't reach this snapshot, but the
     * InstrumentInfo values are shared; a null map throws NullPointerException.
     */
    public InstrumentsSnapshot(Map<String, InstrumentInfo> instruments) {
        this.instruments = new HashMap<>(instruments);
    }

    @Override
    public String toString() {
        return  "[Snapshot message of " + instruments.keySet() + "]";
    }
}

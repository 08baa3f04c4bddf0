/*
 * Payload carrying a snapshot of instrument infos keyed by alias.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.Map;

import velox.api.layer1.data.InstrumentInfo;

public class SnapshotMessage implements Payload {

    public Map<String, InstrumentInfo> snapshot;

    public SnapshotMessage(Map<String, InstrumentInfo> snapshot) {
        // keep a copy of the given map
        this.snapshot = new HashMap<>(snapshot);
    }

    @Override
    public String toString() {
        // Shows only the aliases, not the instrument details.
        return "[Snapshot message of " + snapshot.keySet() + "]";
    }

}

package velox.api.layer1.correlationtracker.beans;

import java.util.HashMap;
import java.util.Map;

public class CorrelationTrackerSettings {

    private Map<String, CorreltionTrackerSingleInstrumentSettings> instruments = new HashMap<>();

    public Map<String, CorreltionTrackerSingleInstrumentSettings> getInstruments() {
        return instruments;
    }
}

package velox.api.layer1.exceptionwrapper;

/** Used by FallbackProxy when a Layer1ApiInstrumentSpecificEnabledStateProvider throws: not enabled. */
public class Layer1ApiInstrumentSpecificEnabledStateProviderFallback {

    public boolean isStrategyEnabled(String alias) {
        return false;
    }
}

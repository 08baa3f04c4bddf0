package velox.api.layer1;

import velox.api.layer1.activation.Layer1ApiPublic;
import velox.api.layer1.exceptionwrapper.Layer1ApiInstrumentSpecificEnabledStateProviderFallback;
import velox.bookmap.FallbackProvider;

@FallbackProvider(fallbackClass=Layer1ApiInstrumentSpecificEnabledStateProviderFallback.class)
@Layer1ApiPublic
public interface Layer1ApiInstrumentSpecificEnabledStateProvider {
    void onStrategyCheckboxEnabled(String alias, boolean enabled);

    /**
     * @param alias instrument alias
     * @return initial state
     */
    boolean isStrategyEnabled(String alias);

    /**
     * If callback is set, it will be called in state of potential deadlock.
     *   i.e., while current thread is receiving callback, other one is waiting for its completion
     *   i.e., care must be taken while receiving this call
     * 
     * @param callback to call when state can be changed
     */
    default void setStrategyEnabledRecheckCallback(String alias, Runnable callback) {
        // ignore by default
    }
}

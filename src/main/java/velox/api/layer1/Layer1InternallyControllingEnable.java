package velox.api.layer1;

import velox.api.layer1.activation.Layer1ApiPublic;

/**
 * If added, indicator must control its enabled state at runtime
 */
@Layer1ApiPublic
public interface Layer1InternallyControllingEnable {
    boolean isEnabledFor(String instrumentAlias);

    /**
     * Must be used to invalidate {@link #isEnabledFor(String)}
     */
    void setInvalidateIsEnabledCallback(InvalidateIsEnabledCallback callback);

    @FunctionalInterface
    @Layer1ApiPublic
    interface InvalidateIsEnabledCallback {
        void invalidate();
    }
}

package velox.api.layer1.exceptionwrapper;

import velox.gui.StrategyPanel;

/** Used by FallbackProxy when a Layer1CustomPanelsGetter throws: no panels. */
public class Layer1CustomPanelsGetterFallback {

    public StrategyPanel[] getCustomGuiFor(String alias, String indicatorName) {
        return null;
    }
}

package velox.api.layer1;

import velox.api.layer1.activation.Layer1ApiPublic;
import velox.api.layer1.exceptionwrapper.Layer1CustomPanelsGetterFallback;
import velox.bookmap.FallbackProvider;
import velox.gui.StrategyPanel;

/**
 * Provides custom panels for a strategy
 */
@FallbackProvider(fallbackClass=Layer1CustomPanelsGetterFallback.class)
@Layer1ApiPublic
public interface Layer1CustomPanelsGetter {

    /**
     * Custom panels to be shown
     * @param fullName full strategy name
     * @param alias The name (alias) of the instrument
     * @return panels to be shown or null
     */
    StrategyPanel[] getCustomGuiFor(String fullName, String alias);

}

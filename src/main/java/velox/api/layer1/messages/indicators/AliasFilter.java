package velox.api.layer1.messages.indicators;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
public interface AliasFilter {
    default boolean isDisplayedForAlias(String alias) {
        return true;
    }
}

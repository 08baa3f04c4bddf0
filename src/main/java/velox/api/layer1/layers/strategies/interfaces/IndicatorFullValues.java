package velox.api.layer1.layers.strategies.interfaces;

import java.util.List;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
public interface IndicatorFullValues {
    List<?> getValues();
}

package velox.api.layer1.layers.strategies.interfaces;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
public interface Layer1WidgetRangeInterface {
}

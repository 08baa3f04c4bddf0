package velox.api.layer1.layers.strategies.interfaces;

import velox.api.layer1.activation.Layer1ApiPublic;

/** Marks a break of the indicator line at the value it comes with. */
@Layer1ApiPublic
public class LineBreaker {
}

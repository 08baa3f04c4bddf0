package velox.api.layer1.layers.strategies.interfaces;

import velox.api.layer1.activation.Layer1ApiPublic;

/** Given to an online calculator; asks the host to recalculate the indicator. */
@Layer1ApiPublic
public interface InvalidateInterface {
    void invalidate();

    void invalidateSynchronous();
}

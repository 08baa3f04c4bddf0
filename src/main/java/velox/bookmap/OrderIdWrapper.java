package velox.bookmap;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.layers.Layer1ApiRelay;

/**
 * Layer of MultiplatformProvider's provider chain. Its callers imply no behaviour of its own: calls and events pass
 * through unchanged.
 */
public class OrderIdWrapper extends Layer1ApiRelay {

    public OrderIdWrapper(Layer1ApiProvider provider) {
        super(provider);
    }
}

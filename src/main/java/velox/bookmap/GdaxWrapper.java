package velox.bookmap;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.layers.Layer1ApiRelay;

/**
 * Layer of MultiplatformProvider's provider chain for GDAX. Its callers imply no behaviour of its own: calls and
 * events pass through unchanged.
 */
public class GdaxWrapper extends Layer1ApiRelay {

    public GdaxWrapper(Layer1ApiProvider provider, ProviderType providerType) {
        super(provider);
    }
}

/*
 * Relay around a Layer1ApiProvider whose subscribe unpacks SubscribeInfo into symbol, exchange and
 * type and passes them to the provider.
 */
package velox.bookmap;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.data.SubscribeInfo;
import velox.compat.classreplace.v0.api.layer1.layers.Layer1ApiRelay;

public final class ProviderRelay extends Layer1ApiRelay {
    
    public ProviderRelay(Layer1ApiProvider provider) {
        super(provider);
    }

    @Override
    public void subscribe(SubscribeInfo si) {
        provider.subscribe(si.symbol, si.exchange, si.type);
    }
}

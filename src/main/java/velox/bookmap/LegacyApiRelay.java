/*
 * Lets a version 0 provider receive subscribe calls with a SubscribeInfo by passing its symbol,
 * exchange and type to the provider's older subscribe method.
 */
package velox.bookmap;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.data.SubscribeInfo;
import velox.compat.classreplace.v0.api.layer1.layers.Layer1ApiRelay;

public class LegacyApiRelay extends Layer1ApiRelay {
    public LegacyApiRelay(Layer1ApiProvider provider) {
        super(provider);
    }

    @Override
    public void subscribe(SubscribeInfo subscribeInfo) {
        provider.subscribe(subscribeInfo.symbol, subscribeInfo.exchange, subscribeInfo.type);
    }
}

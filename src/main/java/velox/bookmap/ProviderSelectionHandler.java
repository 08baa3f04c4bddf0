/*
 * Relays calls to an upstream provider and, before each dispatched command, sends every admin
 * listener a provider selector message for its provider type.
 */
package velox.bookmap;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.providers.data.ProviderSelectorMessage;

class ProviderSelectionHandler extends DispatchingRelay {

    private final MultiplatformProvider lock;
    private final ProviderType providerType;

    public ProviderSelectionHandler(Layer1ApiProvider upstream, MultiplatformProvider lock, ProviderType providerType) {
        super(upstream);

        this.lock = lock;
        this.providerType = providerType;
    }

    @Override
    protected void runOnDispatcher(Runnable command) {
        // Holding the lock across both steps means other code synchronizing on the same object
        // cannot run between the selector and its command.
        synchronized (lock) {
            sendProviderSelector();
            command.run();
        }
    }

    public void sendProviderSelector() {
        ProviderSelectorMessage message = ProviderSelectorMessage.createProviderSelectorMessage(providerType);
        for (Layer1ApiAdminListener listener : adminListeners) {
            listener.onUserMessage(message);
        }
    }
}

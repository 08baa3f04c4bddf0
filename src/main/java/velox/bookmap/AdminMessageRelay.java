/*
 * Wraps an upstream provider so that each runnable handed to dispatch is preceded by an
 * InstrumentContext, built from the configured ProviderType and delivered to every admin listener
 * as a user message.
 */
package velox.bookmap;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.data.ProviderType;

/**
 * Sends a provider type message to all admin listeners before each dispatched event, under a shared lock.
 */
final class AdminMessageRelay extends DispatchingListenerRelay {

    private final MultiplatformProvider lock;
    private final ProviderType messageType;

    public AdminMessageRelay(
            Layer1ApiProvider upstream,
            MultiplatformProvider lock,
            ProviderType messageType) {
        super(upstream);
        this.lock = lock;
        this.messageType = messageType;
    }

    @Override
    protected final void dispatch(Runnable runnable) {
        // Holding the provider's monitor across both the notifications and the run keeps the pair
        // from interleaving with other code synchronized on that provider.
        synchronized (lock) {
            InstrumentContext instrument = InstrumentContext.forProviderType(messageType);
            for (Layer1ApiAdminListener listener : adminListeners) {
                listener.onUserMessage(instrument);
            }
            runnable.run();
        }
    }

}

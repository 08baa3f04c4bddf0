/*
 * Chooses and builds the Layer1ApiProvider for a session. A path-state flag forces the random
 * provider, and a replay path yields a replay provider over the recorded data and, when present,
 * its orders file; only after these are external registrations and the built-in provider types
 * considered. External providers are created reflectively from their registered class and wrapped
 * by CompatProviderFactory. Every failure is rethrown as RuntimeException.
 */
package velox.bookmap;

import java.io.IOException;
import java.nio.file.Path;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.ProviderType;

/**
 * Covers the Class.newInstance call used for external providers, which the JDK marks deprecated.
 */
@SuppressWarnings("deprecation")
class ProviderFactory {
    public static Layer1ApiProvider createProvider(ProviderType providerType, String settings, boolean tradingEnabled,
            LoginData loginData, Layer1ApiAdminListener userRequests) {
        // Checked before anything else, so this flag overrides both replay and the requested type.
        if (AppState.PathState.enabled) {
            return new RandomProvider();
        }
        Path replayPath = AppState.PathState.path;
        if (replayPath != null) {
            DelayedReplayDataProvider replayProvider =
                    new DelayedReplayDataProvider(e -> {
                        throw new RuntimeException(e);
                    });
            // the readers' requests to the user while they open the file (licence file location, unzip, ...)
            replayProvider.addListener(userRequests);
            try {
                replayProvider.openReader(replayPath.toFile(), new ReadOptions(), true, new ReadOptions2());
                // The orders file next to the recording is optional and opened only when it
                // exists.
                if (BookmapRecorder.ordersFile(replayPath.toFile()).exists()) {
                    replayProvider.openReader(BookmapRecorder.ordersFile(replayPath.toFile()), new ReadOptions(), true,
                            new ReadOptions2());
                }
                return replayProvider;
            } catch (RecordingException | IOException ex) {
                throw new RuntimeException(ex);
            } finally {
                // Runs after the return value is computed, so userRequests gets user requests only
                // while the files open, on success and on failure alike.
                replayProvider.removeListener(userRequests);
            }
        }
        if (providerType.isExternal()) {
            int externalIndex = providerType.getExternalIndex();
            // The external index selects a registration; its class must be a Layer1ApiProvider
            // with a public no-argument constructor.
            Class aliasForLoading = MultiplatformProvider.providerRegistrations.get(externalIndex).providerClass;
            try {
                return CompatProviderFactory.wrapIfLegacy((Layer1ApiProvider) aliasForLoading.newInstance());
            } catch (InstantiationException | IllegalAccessException ex) {
                throw new RuntimeException("Class does not provider en empty constructor", ex);
            }
        }
        switch (providerType) {
            case CEDRO:
                Layer1ApiProvider cedroProvider;
                if (!tradingEnabled) {
                    cedroProvider = new CedroCrystalProvider();
                } else {
                    // With trading on, data and trading come from separate providers, each created
                    // by its own supplier.
                    cedroProvider = new ProviderSplitter(() -> {
                        return new CedroCrystalProvider();
                    }, () -> {
                        return new CedroTradingProvider();
                    });
                }
                return cedroProvider;
            case CQG:
                return new CqgProvider();
            case DXFEED:
            case DXDEMO:
            case DXFEED_CME:
            case DXFEED_ICE:
            case DXFEED_INDEXES:
            case DXFEED_INDICATORS:
                return new DxFeedProvider(providerType);
            case IB:
                return new TwsProvider();
            case IQFEED:
                return new IqFeedDataProvider();
            case NINJA:
                // The settings string becomes the adapter's pipe name.
                return new NinjaTraderProvider(settings);
            case RANDOM:
                return new RandomProvider();
            case VE:
                return new RandomDataProvider();
            case RITHMIC:
                return new RithmicAdapter();
            case S5:
            case GAIN:
                return new S5Adapter();
            case TRANSACT:
                return new TaAdapter();
            case XTRADER:
                return new TtBookmapProvider();
            case GDAX:
                // loginData must be a CredentialsLoginData here; its demo flag is passed through.
                return new GdaxProvider(((CredentialsLoginData) loginData).demo);
            default:
        }
        // Reached through the switch's default and by any other unmatched type.
        throw new RuntimeException("Provider type not supported " + providerType);
    }
}

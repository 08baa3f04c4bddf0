package velox.bookmap;

import velox.api.layer1.Layer1ApiAdminProvider;
import velox.api.layer1.Layer1ApiTradingProvider;

/**
 * Order side of a provider split into a data provider and a trading provider (see {@link ProviderSplitter}).
 */
public interface TradingProvider extends Layer1ApiAdminProvider, Layer1ApiTradingProvider {
}

package velox.api.layer1;

import velox.api.layer1.activation.Layer1ApiPublic;

/**
 * Represents a data providers for strategies API for each vendor
 * implements, including connection management and market data and orders
 * handling.
 *
 */
@Layer1ApiPublic
public interface Layer1ApiProvider extends Layer1ApiAdminProvider, Layer1ApiDataProvider, Layer1ApiInstrumentProvider, Layer1ApiTradingProvider, LayerApiListenable {

}

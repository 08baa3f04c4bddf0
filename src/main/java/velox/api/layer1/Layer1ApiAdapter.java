package velox.api.layer1;

import velox.api.layer1.activation.Layer1ApiPublic;

/**
 * Adapter for the full listener; all methods have empty default implementations.
 */
@Layer1ApiPublic
public interface Layer1ApiAdapter extends
    Layer1ApiAdminAdapter,
    Layer1ApiDataAdapter,
    Layer1ApiInstrumentAdapter,
    Layer1ApiListener,
    Layer1ApiMboDataAdapter,
    Layer1ApiTradingAdapter {}

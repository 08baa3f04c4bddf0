package velox.api.layer1;

import velox.api.layer1.activation.Layer1ApiPublic;

/**
 * Full listener combining {@link Layer1ApiAdminListener}, {@link Layer1ApiDataListener},
 * {@link Layer1ApiInstrumentListener}, {@link Layer1ApiMboDataListener} and {@link Layer1ApiTradingListener}.
 */
@Layer1ApiPublic
public interface Layer1ApiListener extends
    Layer1ApiAdminListener,
    Layer1ApiDataListener,
    Layer1ApiInstrumentListener,
    Layer1ApiMboDataListener,
    Layer1ApiTradingListener {}

/*
 * Combines the data, instrument and trading listeners with this package's admin listener, so
 * implementers also inherit its default selectAccount.
 */
package velox.compat.classreplace.v0.api.layer1;

import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.Layer1ApiTradingListener;
import velox.api.layer1.annotations.DontObfuscate;

@DontObfuscate
public interface Layer1ApiListener
        extends Layer1ApiDataListener,
        Layer1ApiInstrumentListener,
        Layer1ApiTradingListener,
        Layer1ApiAdminListener {

}

/*
 * Joins the admin, data and instrument provider interfaces into one type and adds no methods of
 * its own.
 */
package velox.bookmap;

import velox.api.layer1.Layer1ApiAdminProvider;
import velox.api.layer1.Layer1ApiDataProvider;
import velox.api.layer1.Layer1ApiInstrumentProvider;

public interface FullLayer1ApiProvider
    extends Layer1ApiAdminProvider,
        Layer1ApiDataProvider,
        Layer1ApiInstrumentProvider {}

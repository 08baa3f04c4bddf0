/*
 * Combines the five admin, data, instrument, MboData and trading listenable interfaces into one
 * type.
 */
package velox.api.layer1;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
public interface LayerApiListenable extends Layer1ApiAdminListenable, Layer1ApiDataListenable,
        Layer1ApiInstrumentListenable, Layer1ApiMboDataListenable, Layer1ApiTradingListenable {
}

/*
 * Registers or unregisters one object with a listenable source under each of the five listener
 * interfaces the object implements, so callers need no per-interface casts. The general
 * addListeners checks both sides of each pair before it calls addListener. removeListeners takes a
 * LayerApiListenable, which already extends all five listenable interfaces, so it checks only the
 * listener side.
 */
package velox.api.layer1.common;

import velox.api.layer1.Layer1ApiAdminListenable;
import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.Layer1ApiDataListenable;
import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiInstrumentListenable;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.Layer1ApiMboDataListenable;
import velox.api.layer1.Layer1ApiMboDataListener;
import velox.api.layer1.Layer1ApiTradingListenable;
import velox.api.layer1.Layer1ApiTradingListener;
import velox.api.layer1.LayerApiListenable;
import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
public class ListenableHelper {

    /**
     * Each check runs on its own, so an object that implements data and trading listeners gets two
     * addListener calls. Pairs whose listenable side does not match are skipped without error. A
     * null listenerImpl fails every instanceof test and registers nothing.
     */
    public static void addListeners(Object listenable, Object listenerImpl) {
        if (listenerImpl instanceof Layer1ApiAdminListener && listenable instanceof Layer1ApiAdminListenable) {
            ((Layer1ApiAdminListenable) listenable).addListener((Layer1ApiAdminListener) listenerImpl);
        }
        if (listenerImpl instanceof Layer1ApiInstrumentListener && listenable instanceof Layer1ApiInstrumentListenable) {
            ((Layer1ApiInstrumentListenable) listenable).addListener((Layer1ApiInstrumentListener) listenerImpl);
        }
        if (listenerImpl instanceof Layer1ApiDataListener && listenable instanceof Layer1ApiDataListenable) {
            ((Layer1ApiDataListenable) listenable).addListener((Layer1ApiDataListener) listenerImpl);
        }
        if (listenerImpl instanceof Layer1ApiMboDataListener && listenable instanceof Layer1ApiMboDataListenable) {
            ((Layer1ApiMboDataListenable) listenable).addListener((Layer1ApiMboDataListener) listenerImpl);
        }
        if (listenerImpl instanceof Layer1ApiTradingListener && listenable instanceof Layer1ApiTradingListenable) {
            ((Layer1ApiTradingListenable) listenable).addListener((Layer1ApiTradingListener) listenerImpl);
        }
    }

    /**
     * The Object cast sends the call to the general overload; without the cast, overload
     * resolution would pick this method again and recurse without end.
     */
    public static void addListeners(LayerApiListenable listenable, Object listenerImpl) {
        addListeners((Object) listenable, listenerImpl);
    }

    /**
     * Each listener interface that matches gets its own removeListener call; a null listenerImpl
     * removes nothing.
     */
    public static void removeListeners(LayerApiListenable listenable, Object listenerImpl) {
        if (listenerImpl instanceof Layer1ApiAdminListener) {
            listenable.removeListener((Layer1ApiAdminListener) listenerImpl);
        }
        if (listenerImpl instanceof Layer1ApiInstrumentListener) {
            listenable.removeListener((Layer1ApiInstrumentListener) listenerImpl);
        }
        if (listenerImpl instanceof Layer1ApiDataListener) {
            listenable.removeListener((Layer1ApiDataListener) listenerImpl);
        }
        if (listenerImpl instanceof Layer1ApiMboDataListener) {
            listenable.removeListener((Layer1ApiMboDataListener) listenerImpl);
        }
        if (listenerImpl instanceof Layer1ApiTradingListener) {
            listenable.removeListener((Layer1ApiTradingListener) listenerImpl);
        }
    }
}

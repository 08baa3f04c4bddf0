/*
 * Keeps a list of listeners in which addUnique skips any listener already present according to
 * equals, so each listener appears at most once.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.List;

import velox.api.layer1.Layer1ApiBasicListenable;

public class UniqueListenerList<T> extends Layer1ApiBasicListenable {

    protected final List<T> listeners = new ArrayList<>();

    public void addUnique(T listener) {
        if (listeners.contains(listener)) {
            return;
        }

        listeners.add(listener);
    }
}

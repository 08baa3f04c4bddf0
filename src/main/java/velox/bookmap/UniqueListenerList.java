package velox.bookmap;

import java.util.ArrayList;
import java.util.List;

import velox.api.layer1.Layer1ApiBasicListenable;

public class UniqueListenerList extends Layer1ApiBasicListenable {

    protected final List<BasicListener> listeners = new ArrayList<>();

    public void addUnique(BasicListener listener) {
        if (listeners.contains(listener)) {
            return;
        }

        listeners.add(listener);
    }
}

package velox.api.layer1;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
public interface Layer1ApiDataListenable {

    void addListener(Layer1ApiDataListener listener);
    void removeListener(Layer1ApiDataListener listener);

}

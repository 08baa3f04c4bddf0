package velox.api.layer1;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
public interface Layer1ApiMboDataListenable {

    void addListener(Layer1ApiMboDataListener listener);
    void removeListener(Layer1ApiMboDataListener listener);

}

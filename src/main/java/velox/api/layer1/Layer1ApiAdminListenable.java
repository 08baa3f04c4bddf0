package velox.api.layer1;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
public interface Layer1ApiAdminListenable {

    void addListener(Layer1ApiAdminListener listener);
    void removeListener(Layer1ApiAdminListener listener);

}

package velox.api.layer1;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
public interface Layer1ApiTradingListenable {

    void addListener(Layer1ApiTradingListener listener);
    void removeListener(Layer1ApiTradingListener listener);

}

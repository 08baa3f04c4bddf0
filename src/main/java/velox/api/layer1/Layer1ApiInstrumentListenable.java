package velox.api.layer1;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
public interface Layer1ApiInstrumentListenable {

    void addListener(Layer1ApiInstrumentListener listener);
    void removeListener(Layer1ApiInstrumentListener listener);

}

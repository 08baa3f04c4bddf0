package velox.api.layer1;

import velox.api.layer1.activation.Layer1ApiPublic;
import velox.api.layer1.data.InstrumentInfo;

@Layer1ApiPublic
public interface Layer1ApiInstrumentListener {

    void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo);
    void onInstrumentRemoved(String alias);
    void onInstrumentNotFound(String symbol, String exchange, String type);
    void onInstrumentAlreadySubscribed(String symbol, String exchange, String type);

}

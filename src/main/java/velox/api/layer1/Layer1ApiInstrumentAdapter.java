package velox.api.layer1;

import velox.api.layer1.activation.Layer1ApiPublic;
import velox.api.layer1.data.InstrumentInfo;

@Layer1ApiPublic
public interface Layer1ApiInstrumentAdapter extends Layer1ApiInstrumentListener {
    @Override
    default void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {}
    
    @Override
    default void onInstrumentRemoved(String alias) {}
    
    @Override
    default void onInstrumentNotFound(String symbol, String exchange, String type) {}
    
    @Override
    default void onInstrumentAlreadySubscribed(String symbol, String exchange, String type) {}
}

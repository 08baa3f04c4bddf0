package velox.api.layer1;

import velox.api.layer1.activation.Layer1ApiPublic;
import velox.api.layer1.data.SubscribeInfo;

@Layer1ApiPublic
public interface Layer1ApiInstrumentProvider extends Layer1ApiInstrumentListenable {

    void subscribe(SubscribeInfo subscribeInfo);

    /**
     * @deprecated Use {@link #subscribe(SubscribeInfo)} instead
     */
    @Deprecated
    default void subscribe(String symbol, String exchange, String type) {
        subscribe(new SubscribeInfo(symbol, exchange, type));
    }

    void unsubscribe(String alias);

}

package velox.api.layer1.messages.indicators;

import java.util.function.Consumer;

import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.Layer1ApiMboDataAdapter;
import velox.api.layer1.Layer1ApiTradingListener;
import velox.api.layer1.activation.Layer1ApiPublic;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEventAliased;

/**
 * Receives the data of all instruments and emits custom events through the consumer set by
 * {@link #setGeneratedEventsConsumer(Consumer)}.
 */
@Layer1ApiPublic
public interface StrategyUpdateGenerator extends Layer1ApiDataListener, Layer1ApiMboDataAdapter,
        Layer1ApiTradingListener, Layer1ApiInstrumentListener {

    void onUserMessage(Object data);

    void setGeneratedEventsConsumer(Consumer<CustomGeneratedEventAliased> consumer);

    Consumer<CustomGeneratedEventAliased> getGeneratedEventsConsumer();

    void setTime(long time);
}

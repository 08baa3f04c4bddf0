package velox.api.layer1.messages;

import velox.api.layer1.activation.Layer1ApiPublic;
import velox.api.layer1.layers.strategies.interfaces.CustomEventAggregatble;

@Layer1ApiPublic
public class GeneratedEventInfo {
    public final Class<?> valueClass;
    public final Class<?> aggregationClass;
    public final CustomEventAggregatble aggregator;

    public GeneratedEventInfo(Class<?> valueClass, Class<?> aggregationClass, CustomEventAggregatble aggregator) {
        this.valueClass = valueClass;
        this.aggregationClass = aggregationClass;
        this.aggregator = aggregator;
    }
}

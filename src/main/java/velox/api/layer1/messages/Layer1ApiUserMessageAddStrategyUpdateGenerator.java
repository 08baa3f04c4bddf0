package velox.api.layer1.messages;

import velox.api.layer1.activation.Layer1ApiPublic;
import velox.api.layer1.messages.indicators.StrategyUpdateGenerator;

@Layer1ApiPublic
public class Layer1ApiUserMessageAddStrategyUpdateGenerator {
    public final Class<?> strategyClass;
    public final String generatorName;
    public final boolean isAdd;
    public final boolean shouldReceiveHistory;
    public final StrategyUpdateGenerator generator;
    public final GeneratedEventInfo[] info;

    public Layer1ApiUserMessageAddStrategyUpdateGenerator(Class<?> strategyClass, String generatorName, boolean isAdd,
            boolean shouldReceiveHistory, StrategyUpdateGenerator generator, GeneratedEventInfo[] info) {
        this.strategyClass = strategyClass;
        this.generatorName = generatorName;
        this.isAdd = isAdd;
        this.shouldReceiveHistory = shouldReceiveHistory;
        this.generator = generator;
        this.info = info;
    }
}

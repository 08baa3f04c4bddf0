package velox.api.layer1.messages.indicators;

import java.util.Set;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
public interface StrategyUpdateGeneratorFilter {

    /** Kinds of updates a generator asks for (no kind is named by the code yet). */
    enum StrategyUpdateGeneratorEventType {
    }

    /** null means all types */
    Set<StrategyUpdateGeneratorEventType> getGeneratorUpdateTypes();

    /** null means all aliases */
    Set<String> getGeneratorAliases();
}

package velox.api.layer1.messages;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
public class Layer1ApiUserMessageReloadStrategyGui {
}

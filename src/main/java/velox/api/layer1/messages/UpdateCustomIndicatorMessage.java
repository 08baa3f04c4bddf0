package velox.api.layer1.messages;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
public interface UpdateCustomIndicatorMessage {
    String getIndicatorName();

    double getIndicatorValue();

    double getWidgetValue();
}

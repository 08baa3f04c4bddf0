package velox.api.layer1.messages.indicators;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
public interface LimitsCalculator {
    LimitsResponse getLimits(double indicatorMinValue, double indicatorMaxValue);
}

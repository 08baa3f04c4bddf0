package velox.api.layer1.messages.indicators;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
public interface ValuesFormatter {
    String formatWidget(double value);

    String formatTooltip(double value, double intervalLowerBoundary, double intervalHigherBoundary,
            int precisionPowerOfTen);
}

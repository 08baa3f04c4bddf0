package velox.api.layer1.messages.indicators;

import java.awt.Color;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
public interface IndicatorColorScheme {

    class ColorDescription {
        public final Class<?> source;
        public final String name;
        public final Color defaultColor;
        public final boolean isCustom;

        public ColorDescription(Class<?> source, String name, Color defaultColor, boolean isCustom) {
            this.source = source;
            this.name = name;
            this.defaultColor = defaultColor;
            this.isCustom = isCustom;
        }
    }

    /** colors[i] is used between limits[i - 1] and limits[i] */
    class ColorIntervalResponse {
        public final String[] colors;
        public final double[] limits;

        public ColorIntervalResponse(String[] colors, double[] limits) {
            this.colors = colors;
            this.limits = limits;
        }
    }

    ColorDescription[] getColors();

    String getColorFor(Double value);

    ColorIntervalResponse getColorIntervalsList(double minValue, double maxValue);
}

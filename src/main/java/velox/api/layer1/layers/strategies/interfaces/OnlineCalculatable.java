package velox.api.layer1.layers.strategies.interfaces;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.function.Consumer;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
public interface OnlineCalculatable {

    /** An icon drawn at a price, shifted by the offsets (pixels). */
    class Marker {
        public final double price;
        public final int iconOffsetX;
        public final int iconOffsetY;
        public final BufferedImage icon;

        public Marker(double price, int iconOffsetX, int iconOffsetY, BufferedImage icon) {
            this.price = price;
            this.iconOffsetX = iconOffsetX;
            this.iconOffsetY = iconOffsetY;
            this.icon = icon;
        }

        @Override
        public String toString() {
            return "Marker [price=" + price + "]";
        }
    }

    /** A value with additional objects, such as VerticalLine or LineBreaker. */
    class ValueBundle {
        public final double value;
        public final List<?> additionalObjects;

        public ValueBundle(double value, List<?> additionalObjects) {
            this.value = value;
            this.additionalObjects = additionalObjects;
        }
    }

    void calculateValuesInRange(String indicatorName, String indicatorAlias, long t0, long intervalWidth,
            int intervalsNumber, CalculatedResultListener listener);

    OnlineValueCalculatorAdapter createOnlineValueCalculator(String indicatorName, String indicatorAlias, long time,
            Consumer<Object> listener, InvalidateInterface invalidateInterface);

    default boolean shouldRepeatCalculateValuesInRange(String indicatorName, String indicatorAlias, long t0,
            long t1) {
        return false;
    }

    default boolean allowPartialUpdates(String indicatorName, String indicatorAlias) {
        return false;
    }
}

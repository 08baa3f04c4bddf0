package velox.api.layer1.layers.strategies.interfaces;

import java.util.Map;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
public interface Layer1PriceAxisRangeCalculatable {

    class InputPriceAxisInfo {
        public final double minValue;
        public final double maxValue;

        public InputPriceAxisInfo(double minValue, double maxValue) {
            this.minValue = minValue;
            this.maxValue = maxValue;
        }
    }

    class ResultPriceAxisInfo {
        public final double minValue;
        public final double maxValue;
        public final String[] labels;

        public ResultPriceAxisInfo(double minValue, double maxValue, String[] labels) {
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.labels = labels;
        }
    }

    /** Keys of both maps are indicator full names. */
    Map<String, ResultPriceAxisInfo> getPriceRanges(String alias, double indicatorMultiplier,
            Map<String, InputPriceAxisInfo> inputPriceAxisInfo);
}

/*
 * Static helpers that apply provider feature settings to a
 * Layer1ApiProviderSupportedFeaturesBuilder supplied by the caller. Three forward their value to
 * the builder setter of the same name; setTradingVia accepts its arguments and leaves the builder
 * untouched. Each returns nothing, so callers keep their own builder reference for chaining.
 */
package velox.compat.remappers.wrappers.v0;

import java.util.List;

import velox.api.layer1.annotations.DontObfuscate;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeaturesBuilder;
import velox.api.layer1.data.OrderDuration;
import velox.api.layer1.data.ProviderType;

@DontObfuscate
@SuppressWarnings("unused")
public class Layer1ApiProviderSupportedFeaturesBuilderWrapper {

    public static void setTradingVia(Layer1ApiProviderSupportedFeaturesBuilder builder, ProviderType tradingVia) {
        // do nothing
    }

    public static void setNegativeStopLimitOffset(Layer1ApiProviderSupportedFeaturesBuilder builder, boolean negativeStopLimitOffset) {
        builder.setNegativeStopLimitOffset(negativeStopLimitOffset);
    }

    /**
     * The list is handed to the builder as given, with no copy or check here.
     */
    public static void setSupportedLimitDurations(Layer1ApiProviderSupportedFeaturesBuilder builder, List<OrderDuration> supportedLimitDurations) {
        builder.setSupportedLimitDurations(supportedLimitDurations);
    }

    public static void setSupportedStopDurations(Layer1ApiProviderSupportedFeaturesBuilder builder, List<OrderDuration> supportedStopDurations) {
        builder.setSupportedStopDurations(supportedStopDurations);
    }
}

package example.module;

import velox.api.layer0.annotations.Layer0LiveModule;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeaturesBuilder;
import velox.api.layer1.data.ProviderType;

/**
 * The live feed as a module built for API version 0 (no @Layer1ApiVersion): its features use the old
 * setTradingVia(ProviderType), a call the loader rewrites as it loads the class.
 */
@Layer0LiveModule(fullName = "Example old-API feed", shortName = "EXOLD")
public class OldApiProvider extends ExampleLiveProvider {
    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        Layer1ApiProviderSupportedFeaturesBuilder builder = new Layer1ApiProviderSupportedFeaturesBuilder();
        builder.setTradingVia(ProviderType.VE);
        return builder.build();
    }
}

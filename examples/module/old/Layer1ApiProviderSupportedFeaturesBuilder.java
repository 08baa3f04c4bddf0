package velox.api.layer1.data;

/**
 * Stands in for the builder of API version 0, only to compile OldApiProvider against it (it is not put into the
 * jar): its setTradingVia took one ProviderType and returned nothing.
 */
public class Layer1ApiProviderSupportedFeaturesBuilder {
    public void setTradingVia(ProviderType tradingVia) {
    }

    public Layer1ApiProviderSupportedFeatures build() {
        throw new UnsupportedOperationException("compile-time stand-in");
    }
}

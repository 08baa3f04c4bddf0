package velox.api.layer1.providers.data;

import velox.api.layer1.data.ProviderType;

public class ProviderSelectorMessage {
    public final ProviderType sourceProviderType;

    private ProviderSelectorMessage(ProviderType sourceProviderType) {
        this.sourceProviderType = sourceProviderType;
    }

    public static ProviderSelectorMessage createProviderSelectorMessage(ProviderType sourceProviderType) {
        return new ProviderSelectorMessage(sourceProviderType);
    }

    @Override
    public String toString() {
        return "ProviderSelectorMessage [sourceProviderType=" + sourceProviderType + "]";
    }
}

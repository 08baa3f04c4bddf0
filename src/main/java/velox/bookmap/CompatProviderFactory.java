/*
 * Wraps a provider whose class reports API version 0, including unannotated classes, in
 * LegacyApiRelay; other providers are returned unchanged.
 */
package velox.bookmap;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.annotations.Layer1ApiVersionValue;

public class CompatProviderFactory {
    public static Layer1ApiProvider wrapIfLegacy(Layer1ApiProvider provider) {
        if (VersionUtils.getApiVersion(provider) == Layer1ApiVersionValue.VERSION0) {
            provider = new LegacyApiRelay(provider);
        }

        return provider;
    }
}

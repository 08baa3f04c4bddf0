package velox.bookmap;

import velox.api.layer1.Layer1ApiProvider;

/** Marks a provider that can serve market data as the primary half of a split provider. */
public interface PrimaryProvider extends Layer1ApiProvider, FullLayer1ApiProvider {
}

package velox.api.layer1;

import velox.api.layer1.activation.Layer1ApiPublic;

/**
 * Main interface for data providers.
 *
 */
@Layer1ApiPublic
public interface Layer1ApiDataProvider extends Layer1ApiDataListenable {

    String formatPrice(String alias, double price);

}

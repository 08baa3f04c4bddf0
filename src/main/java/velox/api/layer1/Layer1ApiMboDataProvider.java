package velox.api.layer1;

import velox.api.layer1.activation.Layer1ApiPublic;

/**
 * Market by order providers must be capable of providing total oder book.
 * see {@link Layer1ApiMboDataListener}
 *
 */
@Layer1ApiPublic
public interface Layer1ApiMboDataProvider extends Layer1ApiMboDataListenable {}

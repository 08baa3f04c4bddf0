package velox.api.layer1;

import velox.api.layer1.activation.Layer1ApiPublic;

/**
 * Interface for providing description of an entity for UI purposes.
 * By design may be implemented by strategies, flows etc.
 *
 */
@Layer1ApiPublic
public interface Layer1Descripted {

    String getDescription();

}

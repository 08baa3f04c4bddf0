package velox.api.layer1;

import velox.api.layer1.activation.Layer1ApiPublic;

/**
 * Additional interface for the listener objects, such as Layer1 strategies, intended for communicating finishing.
 * Such finishing is an event of removal of the object when it won't receive any more calls.
 *
 */
@Layer1ApiPublic
public interface Layer1ApiFinishable {

    /**
     * Notify the object that it is being finished.
     * Generally should be perceived as this object won't receive any more data.
     */
    void finish();

}

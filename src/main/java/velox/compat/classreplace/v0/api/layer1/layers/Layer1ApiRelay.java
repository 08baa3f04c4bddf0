/*
 * Relay subclass that adds this package's Layer1ApiListener, and with it the default
 * selectAccount, while both constructors pass straight to the parent.
 */
package velox.compat.classreplace.v0.api.layer1.layers;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.annotations.DontObfuscate;
import velox.compat.classreplace.v0.api.layer1.Layer1ApiListener;

@DontObfuscate
public class Layer1ApiRelay extends velox.api.layer1.layers.Layer1ApiRelay implements Layer1ApiListener {

    public Layer1ApiRelay(Layer1ApiProvider next) {
        super(next);
    }

    protected Layer1ApiRelay(Layer1ApiProvider next, boolean noUpdatesWrapping) {
        super(next, noUpdatesWrapping);
    }
}

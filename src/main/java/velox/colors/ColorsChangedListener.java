/*
 * Single no-argument callback for color-change notifications.
 */
package velox.colors;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
public interface ColorsChangedListener {
    void onColorsChanged();
}

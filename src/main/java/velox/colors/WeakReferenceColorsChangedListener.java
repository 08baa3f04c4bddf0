/*
 * Forwards color-change notifications to a listener held only weakly, so this wrapper does not
 * keep it reachable; once it is collected, calls do nothing.
 */
package velox.colors;

import java.lang.ref.WeakReference;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
public class WeakReferenceColorsChangedListener implements ColorsChangedListener {

    private WeakReference<ColorsChangedListener> listener;

    public WeakReferenceColorsChangedListener(
            ColorsChangedListener listener
    ) {
        this.listener = new WeakReference<>(listener);
    }

    @Override
    public void onColorsChanged() {
        // Read once into a local so the target cannot be cleared between check and call.
        ColorsChangedListener listener = this.listener.get();
        if (listener != null) {
            listener.onColorsChanged();
        }
    }
}

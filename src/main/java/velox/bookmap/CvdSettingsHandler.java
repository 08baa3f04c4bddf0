/*
 * Forwards settings panel events to the owner object it was built with. A color change reads the
 * owner's current settings and passes them, with the name and both new colors, to a static call on
 * Layer1ApiCvdIndicator. A name check is handed to a settings holder reached through a weak
 * reference.
 */
package velox.bookmap;

import java.awt.Color;
import java.lang.ref.WeakReference;

import velox.api.layer1.config.beans.CvdIndicatorSettings;
import velox.api.layer1.layers.Layer1ApiCvdIndicator;
import velox.api.layer1.layers.Layer1ApiCvdIndicator$6;

public class CvdSettingsHandler implements StrategyPanel.SettingsListener {
	final Layer1ApiCvdIndicator$6 owner;

	public CvdSettingsHandler(Layer1ApiCvdIndicator$6 owner) {
		this.owner = owner;
	}

	@Override
	public void onColorsChanged(String name, Color positiveColor, Color negativeColor) {
		CvdIndicatorSettings settings = owner.this$0.a(owner.val$a);
		Layer1ApiCvdIndicator.a(owner.this$0, owner.val$a, name, settings,
				positiveColor, negativeColor, owner.val$b);
	}

	@Override
	public boolean checkName(String name) {
		IndicatorSettingsHolder holder = null;
		// The looked-up object is locked while its entry is read and the weak reference is
		// dereferenced.
		synchronized (Layer1ApiCvdIndicator.d(owner.this$0)) {
			holder = (IndicatorSettingsHolder) ((WeakReference) Layer1ApiCvdIndicator.d(owner.this$0).get(owner.val$a)).get();
		}

		// A cleared weak reference yields null, and then every name is rejected.
		return holder != null ? holder.checkName(name) : false;
	}
}

/*
 * Answers the indicator creation panel's callbacks for one instrument, using state read from the
 * wrapped Layer1ApiCvdIndicator$6 object. Creation looks up the settings for that object's
 * instrument alias and passes them, with the chosen colors, to
 * Layer1ApiCvdIndicator.createIndicator. The running check finds the instrument's panel through a
 * weak reference.
 */
package velox.bookmap;

import java.awt.Color;
import java.lang.ref.WeakReference;

import velox.api.layer1.config.beans.CvdIndicatorSettings;
import velox.api.layer1.layers.Layer1ApiCvdIndicator;
import velox.api.layer1.layers.Layer1ApiCvdIndicator$6;

public final class CvdIndicatorCallbacks implements IndicatorCreationPanel.CreateListener {

    private Layer1ApiCvdIndicator$6 outer;

    public CvdIndicatorCallbacks(Layer1ApiCvdIndicator$6 outer) {
        this.outer = outer;
    }

    /**
     * Creates indicator with the given colors.
     */
    @Override
    public void onCreateIndicator(String className, Color color1, Color color2) {
        CvdIndicatorSettings settings = outer.this$0.getSettings(outer.val$instrumentAlias);
        Layer1ApiCvdIndicator.createIndicator(
                outer.this$0,
                outer.val$instrumentAlias,
                className, settings,
                color1, color2,
                outer.val$colorInterface);
    }

    @Override
    public boolean isIndicatorRunning(String runningIndicatorUuid) {
        IndicatorFilter p;
        // The lookup holds the panel map's own monitor, so it stays consistent with any other code
        // that locks the same map.
        synchronized (Layer1ApiCvdIndicator.getIndicatorPanels(outer.this$0)) {
            p = (IndicatorFilter) ((WeakReference<?>) Layer1ApiCvdIndicator.getIndicatorPanels(outer.this$0)
                    .get(outer.val$instrumentAlias)).get();
        }

        // A panel whose weak reference was cleared counts as not running.
        return p != null && p.hasIndicator(runningIndicatorUuid);
    }

}

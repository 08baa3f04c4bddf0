package velox.api.layer1.layers.strategies.interfaces;

import velox.api.layer1.activation.Layer1ApiPublic;
import velox.api.layer1.messages.indicators.WidgetDisplayInfo;

/**
 * An object that implements this interface will receive
 * settings of min and max values which should be used to scale
 * widget.
 */
@Layer1ApiPublic
public interface WidgetRangeConsumer {

    /**
     * Used to option set min value of displayed range.
     */
    void setForcedMinValue(Double minValue);

    /**
     * Used to option set max value of displayed range.
     */
    void setForcedMaxValue(Double maxValue);

    /**
     * Receives display settings for the widget, separate from the forced min and max range.
     */
    void setWidgetDisplayInfo(WidgetDisplayInfo widgetDisplayInfo);

    /**
     * Visibility is set and queried independently of the range and display settings.
     */
    void setWidgetVisible(boolean visible);

    boolean isWidgetVisible();
}

package velox.api.layer1.messages.indicators;

import java.awt.Color;

import velox.api.layer1.activation.Layer1ApiPublic;
import velox.colors.ColorsChangedListener;

@Layer1ApiPublic
public interface IndicatorColorInterface {
    void set(String colorName, Color color);

    Color getOrDefault(String colorName, Color defaultColor);

    void addColorChangeListener(ColorsChangedListener listener);
}

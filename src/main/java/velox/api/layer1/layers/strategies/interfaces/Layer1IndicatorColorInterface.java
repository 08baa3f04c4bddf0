package velox.api.layer1.layers.strategies.interfaces;

import java.awt.Color;

import velox.api.layer1.activation.Layer1ApiPublic;
import velox.colors.ColorsChangedListener;

@Layer1ApiPublic
public interface Layer1IndicatorColorInterface {
    void setColor(String alias, String colorName, Color color);

    Color getColor(String alias, String colorName);

    void addColorChangeListener(ColorsChangedListener listener);
}

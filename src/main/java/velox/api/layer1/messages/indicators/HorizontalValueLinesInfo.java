package velox.api.layer1.messages.indicators;

import java.util.Map;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
public interface HorizontalValueLinesInfo {
    /** value -> color name */
    Map<Double, String> getHorizontalLines(String alias);
}

package velox.api.layer1.messages.indicators;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
public class WidgetDisplayInfo {

    public enum Type {
        SYMMETRIC
    }

    public final Type type;
    /** value the widget range is symmetric around */
    public final double symmetryLine;

    public WidgetDisplayInfo(Type type, double symmetryLine) {
        this.type = type;
        this.symmetryLine = symmetryLine;
    }
}

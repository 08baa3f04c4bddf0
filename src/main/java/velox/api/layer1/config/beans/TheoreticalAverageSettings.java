package velox.api.layer1.config.beans;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public class TheoreticalAverageSettings {

    private boolean enabled;
    private Map<String, Color> colors;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Color getColor(String id) {
        if (colors == null) {
            colors = new HashMap<>();
        }
        return colors.get(id);
    }

    public void setColor(String id, Color color) {
        if (colors == null) {
            colors = new HashMap<>();
        }
        colors.put(id, color);
    }
}

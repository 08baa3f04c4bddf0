package velox.api.layer1.correlationtracker.beans;

import java.awt.Color;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CorreltionTrackerSingleInstrumentSettings {

    private boolean enabled;
    private Map<String, InstrumentPairSettings> aliasesToOverlay = new LinkedHashMap<>();
    private PriceCalculationMode priceCalculationMode = PriceCalculationMode.LAST_TRADE;
    private CenteringMode centeringMode = CenteringMode.LEFT_EDGE;
    private ResetInterval resetInterval = ResetInterval.HOUR_1;
    private Map<String, Color> colors = new HashMap<>();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Map<String, InstrumentPairSettings> getAliasesToOverlay() {
        return aliasesToOverlay;
    }

    public PriceCalculationMode getPriceCalculationMode() {
        return priceCalculationMode;
    }

    public void setPriceCalculationMode(PriceCalculationMode priceCalculationMode) {
        this.priceCalculationMode = priceCalculationMode;
    }

    public CenteringMode getCenteringMode() {
        return centeringMode;
    }

    public void setCenteringMode(CenteringMode centeringMode) {
        this.centeringMode = centeringMode;
    }

    public ResetInterval getResetInterval() {
        return resetInterval;
    }

    public void setResetInterval(ResetInterval resetInterval) {
        this.resetInterval = resetInterval;
    }

    public Color getColor(String id) {
        return colors.get(id);
    }

    public void setColor(String id, Color color) {
        colors.put(id, color);
    }

    public boolean containsColor(String id) {
        return colors.containsKey(id);
    }
}

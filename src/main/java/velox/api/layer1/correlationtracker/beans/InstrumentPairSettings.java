package velox.api.layer1.correlationtracker.beans;

public class InstrumentPairSettings {

    private CorrelationTrackerLineStyle lineStyle = CorrelationTrackerLineStyle.SOLID;

    public CorrelationTrackerLineStyle getLineStyle() {
        return lineStyle;
    }

    public void setLineStyle(CorrelationTrackerLineStyle lineStyle) {
        this.lineStyle = lineStyle;
    }
}

package velox.api.layer1.correlationtracker.beans;

import velox.api.layer1.messages.indicators.IndicatorLineStyle;

public enum CorrelationTrackerLineStyle {
    SOLID("Solid", (short) 0xFFFF),
    DASHED("Dashed", (short) 0xFF00),
    DOTTED("Dotted", (short) 0xAAAA);

    private static final int WIDTH = 2;

    private final String label;
    private final short mask;

    CorrelationTrackerLineStyle(String label, short mask) {
        this.label = label;
        this.mask = mask;
    }

    public IndicatorLineStyle getLineStyle() {
        return new IndicatorLineStyle(mask, (short) 4, WIDTH, mask, (short) 4, WIDTH);
    }

    @Override
    public String toString() {
        return label;
    }
}

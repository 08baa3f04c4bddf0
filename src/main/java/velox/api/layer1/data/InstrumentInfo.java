package velox.api.layer1.data;

public class InstrumentInfo extends InstrumentCoreInfo {

    public final double pips;
    public final double multiplier;
    public final String fullName;
    public final boolean isFullDepth;
    public final double sizeMultiplier;

    public InstrumentInfo(String symbol, String exchange, String type, double pips, double multiplier,
            String fullName, boolean isFullDepth) {
        this(symbol, exchange, type, pips, multiplier, fullName, isFullDepth, 1.0);
    }

    public InstrumentInfo(String symbol, String exchange, String type, double pips, double multiplier,
            String fullName, boolean isFullDepth, double sizeMultiplier) {
        super(symbol, exchange, type);
        this.pips = pips;
        this.multiplier = multiplier;
        this.fullName = fullName;
        this.isFullDepth = isFullDepth;
        this.sizeMultiplier = sizeMultiplier;
    }

    @Override
    public String toString() {
        return "InstrumentInfo [symbol=" + symbol + ", exchange=" + exchange + ", type=" + type + ", pips=" + pips
                + ", multiplier=" + multiplier + ", fullName=" + fullName + ", isFullDepth=" + isFullDepth
                + ", sizeMultiplier=" + sizeMultiplier + "]";
    }
}

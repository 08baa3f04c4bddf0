package velox.api.layer1.data;

public class InstrumentInfoCrypto extends InstrumentInfo {

    public InstrumentInfoCrypto(String symbol, String exchange, String type, double pips, double multiplier,
            String fullName, boolean isFullDepth, double sizeMultiplier) {
        super(symbol, exchange, type, pips, multiplier, fullName, isFullDepth, sizeMultiplier);
    }
}

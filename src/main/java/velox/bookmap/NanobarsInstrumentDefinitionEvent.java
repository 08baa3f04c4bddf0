/*
 * Instrument description built from six consecutive nanobar columns by
 * NanobarsParsing.parseInstrument, with toString listing all six values.
 */
package velox.bookmap;

public class NanobarsInstrumentDefinitionEvent {
private int securityId;
public final String symbol;
private String asset;
public final String securityGroup;
/**
 * Public and mutable, unlike symbol and securityGroup.
 */
public double displayFactor;
private double minPriceIncrement;

/**
 * Multiplies the two factors; for example, a display factor of 0.01 and a minimum increment of 25
 * give 0.25.
 */
public final double getPriceScale(){
    return displayFactor * minPriceIncrement;
}

public NanobarsInstrumentDefinitionEvent(int securityId, String symbol, String asset, String securityGroup,
        double displayFactor, double minPriceIncrement) {
    super();
    this.securityId = securityId;
    this.symbol = symbol;
    this.asset = asset;
    this.securityGroup = securityGroup;
    this.displayFactor = displayFactor;
    this.minPriceIncrement = minPriceIncrement;
}

@Override
public String toString() {
    return "NanobarsInstrumentDefinitionEvent [securityId=" + securityId + ", symbol=" + symbol + ", asset=" + asset
	    + ", securityGroup=" + securityGroup + ", displayFactor=" + displayFactor + ", minPriceIncrement="
	    + minPriceIncrement + "]";
}
}

/*
 * Extends the platform instrument description with a default lot size, a numeric type code and a
 * currency, and answers simple yes/no questions about those values.
 */
package velox.bookmap;

import velox.api.layer1.data.InstrumentInfo;

public class CedroInstrumentInfo extends InstrumentInfo {

    public final int defaultLotSize;
    public final int typeCode;
    public final String currency;

    public CedroInstrumentInfo(String symbol, String exchange, double pips, double multiplier, String fullName,
            int defaultLotSize, int typeCode, String currency) {
        // The type argument is always passed to the parent as an empty string, and order sending
        // is always enabled for these instruments.
        super(symbol, "", exchange, pips, multiplier, fullName, true);
        this.defaultLotSize = defaultLotSize;
        this.typeCode = typeCode;
        this.currency = currency;
    }

    public boolean isNotDerivative() {
        return !isDerivativeType();
    }

    public boolean isLot100() {
        return defaultLotSize == 100;
    }

    public boolean isTypeCode10() {
        return typeCode == 10;
    }

    /**
     * Type codes 1, 10 and 13 count as derivatives, so for a code of 10 isTypeCode10 is true while
     * isNotDerivative is false.
     */
    private boolean isDerivativeType() {
        return typeCode == 1 || typeCode == 10 || typeCode == 13;
    }

    @Override
    public String toString() {
        return "InstrumentInfoCedro [defaultLotSize=" + defaultLotSize + ", typeCode=" + typeCode + ", currency="
                + currency + ", symbol=" + symbol + ", exchange=" + exchange + ", type=" + type + ", pips=" + pips
                + ", multiplier=" + multiplier + ", fullName=" + fullName + "]";
    }

}

/*
 * Adds one boolean flag to the platform instrument description; every other constructor argument,
 * including the order-sending switch, goes unchanged to the parent.
 */
package velox.bookmap;

import velox.api.layer1.data.InstrumentInfo;

public class FlaggedInstrumentInfo extends InstrumentInfo {

    public final boolean flagged;

    public FlaggedInstrumentInfo(String symbol, String type, String exchange, double pips, double multiplier,
            String fullname, boolean isEnableOrderSending, boolean flagged) {
        super(symbol, type, exchange, pips, multiplier, fullname, isEnableOrderSending);
        this.flagged = flagged;
    }

}

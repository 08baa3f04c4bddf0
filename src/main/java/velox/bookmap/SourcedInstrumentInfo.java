/*
 * Adds a source name to an instrument description, with order sending always disabled.
 */
package velox.bookmap;

import velox.api.layer1.data.InstrumentInfo;

public class SourcedInstrumentInfo extends InstrumentInfo {

    public final String source;
    
    public SourcedInstrumentInfo(String symbol, String type, String exchange, double pips, double multiplier,
            String fullname, String source) {
        super(symbol, type, exchange, pips, multiplier, fullname, false);
        this.source = source;
    }

    /**
     * Joins the source, symbol and exchange with dots, so S, ABC and X give "S.ABC.X".
     */
    public String getFullSymbol() {
        return source + "." + symbol + "." + exchange;
    }
    
}

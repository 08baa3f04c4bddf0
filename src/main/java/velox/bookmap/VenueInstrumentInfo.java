/*
 * Adds a venue name to an instrument description with order sending disabled; the constructor
 * takes the venue before fullName.
 */
package velox.bookmap;

import velox.api.layer1.data.InstrumentInfo;

public class VenueInstrumentInfo extends InstrumentInfo {

    public final String venue;

    public VenueInstrumentInfo(String symbol, String type, String exchange, double pips, double multiplier, String venue, String fullName) {
        super(symbol, type, exchange, pips, multiplier, fullName, false);
        this.venue = venue;
    }
    
}

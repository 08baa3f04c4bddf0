/*
 * Immutable pairing of an alias with a dxFeed InstrumentProfile, so the profile can travel as an
 * Item tagged by its alias.
 */
package velox.bookmap;

import com.dxfeed.ipf.InstrumentProfile;

public class AliasedInstrument implements Item {
    public final String alias;
    public final InstrumentProfile instrumentProfile;

    public AliasedInstrument(String alias, InstrumentProfile instrumentProfile) {
        this.alias = alias;
        this.instrumentProfile = instrumentProfile;
    }
}

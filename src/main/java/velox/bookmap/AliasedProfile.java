package velox.bookmap;

import com.dxfeed.ipf.InstrumentProfile;

/** Simple wrapper to associate an alias with a profile update */
public class AliasedProfile implements ProfileUpdate {
    /**
     * Both fields are public and final, and neither is checked for null.
     */
    public final String alias;
    public final InstrumentProfile profile;

    public AliasedProfile(String alias, InstrumentProfile profile) {
        this.alias = alias;
        this.profile = profile;
    }
}

/*
 * Extends user, password and demo login data with exchange entitlements, a token store, a
 * delayed-quotes flag and a provider type, and uses these to decide which feed entitlement
 * applies. Each of the three token methods first resolves that entitlement and then reads, stores
 * or clears the token kept for it in the token store. The token store is shared by reference, so
 * tokens written here can be seen by anyone else holding the same store.
 */
package velox.bookmap;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.UserPasswordDemoLoginData;
import velox.api.layer1.providers.data.DxFeedUtils;

public class DxFeedLoginData extends UserPasswordDemoLoginData {
    
    private final Set<DxFeedUtils.Exchange> entitlements;
    private final DxFeedUtils.TokenStore feedSettings;
    private final boolean delayedQuotes;
    public final ProviderType providerType;
    
    public DxFeedLoginData(String username, String password, boolean isDemo, Set<DxFeedUtils.Exchange> entitlements, DxFeedUtils.TokenStore feedSettings, boolean delayedQuotes, ProviderType providerType) {
        super(username, password, isDemo);
        this.feedSettings = feedSettings;
        // The entitlements are copied into an unmodifiable set, so later changes to the caller's
        // set have no effect here, and a null set throws.
        this.entitlements = Collections.unmodifiableSet(new HashSet<DxFeedUtils.Exchange>(entitlements));
        this.delayedQuotes = delayedQuotes;
        this.providerType = providerType;
    }

    /**
     * Computed again on each call rather than cached, so every token method reads its key from
     * this one method.
     */
    public DxFeedUtils.Entitlement resolveFeedType() {
        // Demo logins on dxFeed providers always use the delayed NTV feed
        if (isDemo && (providerType == ProviderType.DXDEMO || providerType == ProviderType.DXFEED)) {
            return DxFeedUtils.Entitlement.NTV_DELAYED; 
        } else {
            return DxFeedUtils.Entitlement.resolve(entitlements, delayedQuotes, providerType, isDemo);
        }
    }

    public String getFeedCredential() {
        return feedSettings.getToken(resolveFeedType());
    }

    public void setFeedCredential(String feedCredential) {
        feedSettings.storeToken(feedCredential, resolveFeedType());
    }

    public void requestFeed() {
        // Only clears the stored token for the resolved entitlement.
        feedSettings.clearToken(resolveFeedType());
    }
}

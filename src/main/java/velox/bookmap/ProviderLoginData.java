/*
 * Pairs any login data with the provider type it is meant for, so one LoginData value carries both
 * the credentials and the choice of provider.
 */
package velox.bookmap;

import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.ProviderType;

public class ProviderLoginData implements LoginData {
    public final ProviderType providerType;
    public final LoginData loginData;

    public ProviderLoginData(LoginData loginData, ProviderType providerType) {
        this.loginData = loginData;
        this.providerType = providerType;
    }
}

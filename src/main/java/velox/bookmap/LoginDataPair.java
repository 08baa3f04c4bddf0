/*
 * Bundles two login data objects into a single LoginData value, keeping them in the order they
 * were given.
 */
package velox.bookmap;

import velox.api.layer1.data.LoginData;

public class LoginDataPair implements LoginData {

    public final LoginData firstData;
    public final LoginData secondData;

    public LoginDataPair(LoginData first, LoginData second) {
        this.firstData = first;
        this.secondData = second;
    }
}

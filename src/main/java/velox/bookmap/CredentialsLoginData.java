/*
 * Carries a username, password, demo account name and demo flag for login, and passes key-value
 * reads and writes on to a caller-supplied Storage.
 */
package velox.bookmap;

import velox.api.layer1.data.LoginData;

public class CredentialsLoginData implements LoginData {

    public final String username;
    public final String password;
    public final String demoAccount;
    public final boolean demo;
    public final Storage store;

    public CredentialsLoginData(String username, String password, String demoAccount,
            boolean demo, Storage store) {
        this.username = username;
        this.password = password;
        this.demoAccount = demoAccount;
        this.demo = demo;
        this.store = store;
    }

    /**
     * True when any of the three strings is empty; a null in any of them throws a
     * NullPointerException instead.
     */
    public boolean isIncomplete() {
        return username.isEmpty() || password.isEmpty() || demoAccount.isEmpty();
    }

    /**
     * getStoredValue and storeValue go straight to this store, and the login data keeps no copy of
     * stored values.
     */
    public interface Storage {
        String getValue(String key);
        void setValue(String key, String value);
    }

    public String getStoredValue(String key) {
        return store.getValue(key);
    }

    public void storeValue(String key, String value) {
        store.setValue(key, value);
    }

}

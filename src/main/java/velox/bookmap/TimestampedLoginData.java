/*
 * Login data with a username and password, both boolean flags passed to the parent as false, and
 * an added timestamp.
 */
package velox.bookmap;

import velox.api.layer1.data.UserPasswordDemoLoginData;

public class TimestampedLoginData extends UserPasswordDemoLoginData {
    public final long timestamp;

    public TimestampedLoginData(String username, String password, long timestamp) {
        super(username, password, false, false);
        this.timestamp = timestamp;
    }
}

package velox.bookmap;

import velox.api.layer1.data.UserPasswordLoginData;

public class RithmicLoginData extends UserPasswordLoginData {
    public final String system;
    public final String gateway;

    public RithmicLoginData(String user, String password, String system, String gateway) {
        super(user, password);
        this.system = system;
        this.gateway = gateway;
    }
}

package velox.bookmap;

import velox.api.layer1.data.LoginData;

public class TwsLoginData implements LoginData {
    public final String host;
    public final int port;
    public final int clientId;

    public TwsLoginData(String host, int port, int clientId) {
        this.host = host;
        this.port = port;
        this.clientId = clientId;
    }
}

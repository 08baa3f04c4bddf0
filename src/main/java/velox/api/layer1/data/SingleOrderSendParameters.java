package velox.api.layer1.data;

import java.util.UUID;

public abstract class SingleOrderSendParameters extends OrderSendParameters {
    public final String alias;
    public final String clientId;

    protected SingleOrderSendParameters(String alias, String clientId) {
        this.alias = alias;
        this.clientId = clientId;
    }

    protected static String generateClientId() {
        return UUID.randomUUID().toString();
    }
}

package velox.api.layer1;

import velox.api.layer1.activation.Layer1ApiPublic;
import velox.api.layer1.data.DisconnectionReason;
import velox.api.layer1.data.LoginFailedReason;
import velox.api.layer1.data.SystemTextMessageType;

@Layer1ApiPublic
public interface Layer1ApiAdminListener {
    void onLoginFailed(LoginFailedReason reason, String message);
    void onLoginSuccessful();
    void onConnectionLost(DisconnectionReason reason, String message);
    void onConnectionRestored();
    void onSystemTextMessage(String message, SystemTextMessageType type);
    void onUserMessage(Object category);
}

package velox.api.layer1;

import velox.api.layer1.activation.Layer1ApiPublic;
import velox.api.layer1.data.DisconnectionReason;
import velox.api.layer1.data.LoginFailedReason;
import velox.api.layer1.data.SystemTextMessageType;

/**
 * Adapter to for AdminListener that can be used to listen to only some events
 */
@Layer1ApiPublic
public interface Layer1ApiAdminAdapter extends Layer1ApiAdminListener {
    @Override
    default void onLoginFailed(LoginFailedReason reason, String message) {}
    @Override
    default void onLoginSuccessful() {}
    @Override
    default void onConnectionLost(DisconnectionReason reason, String message) {}
    @Override
    default void onConnectionRestored() {}
    @Override
    default void onSystemTextMessage(String message, SystemTextMessageType type) {}
    @Override
    default void onUserMessage(Object message) {}
}

/*
 * Passes each admin callback on to every listener in a list, in list order, so several listeners
 * can be registered where the API accepts only one. Each method makes the same call with the same
 * arguments on each listener and returns nothing.
 */
package velox.bookmap;

import java.util.List;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.data.DisconnectionReason;
import velox.api.layer1.data.LoginFailedReason;
import velox.api.layer1.data.SystemTextMessageType;

public class MultiAdminListener implements Layer1ApiAdminListener {

    /**
     * The list is stored as given, not copied, so later changes the caller makes to it change who
     * is notified; an exception from one listener stops delivery to the listeners after it.
     */
    private final List<Layer1ApiAdminListener> listeners;

    public MultiAdminListener(List<Layer1ApiAdminListener> listeners) {
        this.listeners = listeners;
    }

    @Override
    public void onLoginFailed(LoginFailedReason reason, String description) {
        listeners.forEach(l -> l.onLoginFailed(reason, description));
    }

    @Override
    public void onLoginSuccessful() {
        listeners.forEach(l -> l.onLoginSuccessful());
    }

    @Override
    public void onConnectionLost(DisconnectionReason reason, String details) {
        listeners.forEach(l -> l.onConnectionLost(reason, details));
    }
    
    @Override
    public void onConnectionRestored() {
        listeners.forEach(l -> l.onConnectionRestored());
    }

    @Override
    public void onSystemTextMessage(String text, SystemTextMessageType type) {
        listeners.forEach(l -> l.onSystemTextMessage(text, type));
    }

    @Override
    public void onUserMessage(Object data) {
        listeners.forEach(l -> l.onUserMessage(data));
    }

}

package velox.api.layer1;

import velox.api.layer1.activation.Layer1ApiPublic;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.LoginData;

@Layer1ApiPublic
public interface Layer1ApiAdminProvider extends AutoCloseable, Layer1ApiAdminListenable {

    /**
     * Must be called <b>strictly once</b> and as <b>soon as possible</b> after {@link Layer1ApiProvider} instance creation
     * @return supported features
     */
    Layer1ApiProviderSupportedFeatures getSupportedFeatures();

    /**
     * Initiates login. Login result is {@link Layer1ApiAdminListener#onLoginSuccessful()} or {@link Layer1ApiAdminListener#onLoginFailed(LoginFailedReason, String)}.
     * May be called <b>only once</b> after {@link #getSupportedFeatures()} is called.
     */
    void login(LoginData loginData);

    /**
     * Should be called only after successful login
     * @return current timestamp on trading data server
     */    
    long getCurrentTime();

    /**
     * @return String provider name that is used to denote source of event from different providers
     */
    String getSource();

    /**
     * Will be responded with same object via {@link Layer1ApiAdminListener#onUserMessage(Object)}
     * 
     * @param data - object arbitrary data
     * @return <b>FAKE</b> response or null
     */
    Object sendUserMessage(Object data);
    
    @Override
    void close();

}

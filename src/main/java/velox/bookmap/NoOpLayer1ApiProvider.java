/*
 * Implements every provider method either with an empty body or by returning null or zero, so it
 * can be passed wherever a Layer1ApiProvider is required while doing nothing. Because listeners
 * are never stored and login, subscription and order calls have no effect, nothing passed in ever
 * receives a callback from it. Callers must be ready for null from the methods that return
 * objects.
 */
package velox.bookmap;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.Layer1ApiMboDataListener;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.Layer1ApiTradingListener;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.SubscribeInfo;

public class NoOpLayer1ApiProvider implements Layer1ApiProvider {

    @Override
    public void subscribe(SubscribeInfo subscribeInfo) {
    }

    @Override
    public void unsubscribe(String alias) {
    }

    /**
     * Listeners are discarded, so no instrument, data, MBO, trading or admin callbacks are ever
     * delivered through this provider.
     */
    @Override
    public void addListener(Layer1ApiInstrumentListener listener) {
    }

    @Override
    public void removeListener(Layer1ApiInstrumentListener listener) {
    }

    /**
     * Returns null instead of a formatted string, so callers that show the result must handle
     * null.
     */
    @Override
    public String formatPrice(String alias, double price) {
        return null;
    }

    @Override
    public void addListener(Layer1ApiDataListener listener) {
    }

    @Override
    public void removeListener(Layer1ApiDataListener listener) {        
    }

    @Override
    public void addListener(Layer1ApiMboDataListener listener) {
        
    }

    @Override
    public void removeListener(Layer1ApiMboDataListener listener) {
        
    }

    @Override
    public void sendOrder(OrderSendParameters orderSendParameters) {
        
    }

    @Override
    public void updateOrder(OrderUpdateParameters orderUpdateParameters) {
        
    }

    @Override
    public void addListener(Layer1ApiTradingListener listener) {
        
    }

    @Override
    public void removeListener(Layer1ApiTradingListener listener) {
        
    }

    /**
     * Returns null instead of a features object, so a caller that reads features from it gets a
     * NullPointerException.
     */
    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        return null;
    }

    /**
     * Login does nothing, so no admin listener ever hears of success or failure.
     */
    @Override
    public void login(LoginData loginData) {
        
    }

    /**
     * A current time of 0, which reads as the epoch if it is treated as a timestamp.
     */
    @Override
    public long getCurrentTime() {
        return 0;
    }

    @Override
    public String getSource() {
        return null;
    }

    @Override
    public Object sendUserMessage(Object data) {
        return null;
    }

    @Override
    public void addListener(Layer1ApiAdminListener listener) {    
    }

    @Override
    public void removeListener(Layer1ApiAdminListener listener) {
    }

    @Override
    public void close() {        
    }
    
}

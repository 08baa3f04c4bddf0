/*
 * Implements Layer1ApiProvider so that it supports no operation: subscribe, unsubscribe,
 * formatPrice, sendOrder, updateOrder, getSupportedFeatures, login, getSource and sendUserMessage
 * each throw a RuntimeException with the same text. Listener registration and close do nothing and
 * never throw, and getCurrentTime is the one query that answers.
 */
package velox.bookmap;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.Layer1ApiMboDataListener;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.Layer1ApiTradingListener;
import velox.api.layer1.common.NanoClock;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.SubscribeInfo;

public class UnsupportedProvider implements Layer1ApiProvider {

    @Override
    public void subscribe(SubscribeInfo subscribeInformation) {
        throw new RuntimeException("Unsupported action");
    }

    @Override
    public void unsubscribe(String symbol) {
        throw new RuntimeException("Unsupported action");
    }

    /**
     * Listeners are not stored, so none is ever called back.
     */
    @Override
    public void addListener(Layer1ApiInstrumentListener listener) {
    }

    @Override
    public void removeListener(Layer1ApiInstrumentListener listener) {
    }

    @Override
    public String formatPrice(String alias, double price) {
        throw new RuntimeException("Unsupported action");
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
        throw new RuntimeException("Unsupported action");
    }

    @Override
    public void updateOrder(OrderUpdateParameters orderUpdateParameters) {
        throw new RuntimeException("Unsupported action");
    }

    @Override
    public void addListener(Layer1ApiTradingListener listener) {
    }

    @Override
    public void removeListener(Layer1ApiTradingListener listener) {
    }

    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        throw new RuntimeException("Unsupported action");
    }

    @Override
    public void login(LoginData loginData) {
        throw new RuntimeException("Unsupported action");
    }

    /**
     * Returns the NanoClock time, so time queries keep working while other operations are refused.
     */
    @Override
    public long getCurrentTime() {
        return NanoClock.currentTimeNanos();
    }

    @Override
    public String getSource() {
        throw new RuntimeException("Unsupported action");
    }

    @Override
    public Object sendUserMessage(Object data) {
        throw new RuntimeException("Unsupported action");
    }

    /**
     * There is nothing to release, so closing never throws.
     */
    @Override
    public void close() {
    }

    @Override
    public void addListener(Layer1ApiAdminListener listener) {
    }

    @Override
    public void removeListener(Layer1ApiAdminListener listener) {
    }

}

/*
 * Implements Layer1ApiProvider so that listener registration and close do nothing, getCurrentTime
 * returns NanoClock time, and every other operation throws a RuntimeException with the message
 * "Unsupported action". Because no listeners are ever stored, no callbacks are ever delivered.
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

public class UnsupportedActionProvider implements Layer1ApiProvider {

    public UnsupportedActionProvider() {
    }

    /**
     * Listeners are accepted but not kept, so registration never fails and nothing is ever
     * notified.
     */
    @Override
    public void addListener(final Layer1ApiAdminListener listener) {
    }

    @Override
    public void removeListener(final Layer1ApiAdminListener listener) {
    }

    @Override
    public void addListener(final Layer1ApiInstrumentListener listener) {
    }

    @Override
    public void removeListener(final Layer1ApiInstrumentListener listener) {
    }

    /**
     * Subscribing, unsubscribing, formatting, trading, login and user messages throw rather than
     * silently succeed, so a caller learns straight away that the action has no effect.
     */
    @Override
    public void subscribe(final SubscribeInfo subscribeInfo) {
        throw new RuntimeException("Unsupported action");
    }

    @Override
    public void unsubscribe(final String alias) {
        throw new RuntimeException("Unsupported action");
    }

    @Override
    public String formatPrice(final String alias, final double price) {
        throw new RuntimeException("Unsupported action");
    }

    @Override
    public void addListener(final Layer1ApiDataListener listener) {
    }

    @Override
    public void removeListener(final Layer1ApiDataListener listener) {
    }

    @Override
    public void addListener(final Layer1ApiMboDataListener listener) {
    }

    @Override
    public void removeListener(final Layer1ApiMboDataListener listener) {
    }

    @Override
    public void sendOrder(final OrderSendParameters orderSendParameters) {
        throw new RuntimeException("Unsupported action");
    }

    @Override
    public void updateOrder(final OrderUpdateParameters orderUpdateParameters) {
        throw new RuntimeException("Unsupported action");
    }

    @Override
    public void addListener(final Layer1ApiTradingListener listener) {
    }

    @Override
    public void removeListener(final Layer1ApiTradingListener listener) {
    }

    /**
     * Even the feature query throws, so callers cannot find out what this provider supports
     * without catching the exception.
     */
    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        throw new RuntimeException("Unsupported action");
    }

    @Override
    public void login(final LoginData loginData) {
        throw new RuntimeException("Unsupported action");
    }

    /**
     * The only query that returns a value, taken from the shared NanoClock in nanoseconds.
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
    public Object sendUserMessage(final Object data) {
        throw new RuntimeException("Unsupported action");
    }

    /**
     * Holds no resources, so closing has nothing to release.
     */
    @Override
    public void close() {
    }
}

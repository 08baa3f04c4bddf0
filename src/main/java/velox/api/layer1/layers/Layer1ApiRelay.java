package velox.api.layer1.layers;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.ListenableHelper;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.SubscribeInfo;

/**
 * A provider on top of another one: calls go down to {@link #provider}, events from it go on to this relay's
 * listeners.
 */
public class Layer1ApiRelay extends Layer1ApiUpstreamRelay implements Layer1ApiProvider, Layer1ApiTimeSource {

    protected Layer1ApiProvider provider;

    public Layer1ApiRelay(Layer1ApiProvider provider) {
        this(provider, true);
    }

    /**
     * @param registerListeners false to leave registering on the provider to the subclass
     */
    protected Layer1ApiRelay(Layer1ApiProvider provider, boolean registerListeners) {
        this.provider = provider;
        if (registerListeners) {
            ListenableHelper.addListeners(provider, this);
        }
    }

    protected void setProvider(Layer1ApiProvider provider) {
        this.provider = provider;
    }

    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        return provider.getSupportedFeatures();
    }

    @Override
    public void login(LoginData loginData) {
        provider.login(loginData);
    }

    @Layer1ApiTimeSource.a
    @Override
    public long getCurrentTime() {
        return provider.getCurrentTime();
    }

    @Override
    public Layer1ApiProvider getTimeSource() {
        if (provider == null) return this;
        return Layer1ApiTimeSource.getTimeSource(provider);
    }

    @Override
    public String getSource() {
        return provider.getSource();
    }

    @Override
    public Object sendUserMessage(Object data) {
        return provider.sendUserMessage(data);
    }

    @Override
    public void close() {
        provider.close();
    }

    @Override
    public String formatPrice(String alias, double price) {
        return provider.formatPrice(alias, price);
    }

    @Override
    public void subscribe(SubscribeInfo subscribeInfo) {
        provider.subscribe(subscribeInfo);
    }

    @Override
    public void unsubscribe(String alias) {
        provider.unsubscribe(alias);
    }

    @Override
    public void sendOrder(OrderSendParameters orderSendParameters) {
        provider.sendOrder(orderSendParameters);
    }

    @Override
    public void updateOrder(OrderUpdateParameters orderUpdateParameters) {
        provider.updateOrder(orderUpdateParameters);
    }
}

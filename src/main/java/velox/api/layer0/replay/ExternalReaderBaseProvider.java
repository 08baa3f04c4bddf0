package velox.api.layer0.replay;

import velox.api.layer1.Layer1ApiBasicListenable;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.activation.Layer1ApiPublic;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeaturesBuilder;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.SubscribeInfo;

/**
 * Base of file-replay modules: the reader pushes events through the listener lists
 * and reports its own time; nothing can be subscribed or traded.
 */
@Layer1ApiPublic
public abstract class ExternalReaderBaseProvider extends Layer1ApiBasicListenable implements Layer1ApiProvider {

    @Override
    public abstract void login(LoginData loginData);

    @Override
    public abstract long getCurrentTime();

    @Override
    public abstract String getSource();

    @Override
    public abstract void close();

    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        return new Layer1ApiProviderSupportedFeaturesBuilder().build();
    }

    @Override
    public Object sendUserMessage(Object data) {
        return null;
    }

    @Override
    public String formatPrice(String alias, double price) {
        return String.valueOf(price);
    }

    @Override
    public void subscribe(SubscribeInfo subscribeInfo) {
    }

    @Override
    public void unsubscribe(String alias) {
    }

    @Override
    public void sendOrder(OrderSendParameters orderSendParameters) {
        throw new UnsupportedOperationException("Trading is not supported in replay");
    }

    @Override
    public void updateOrder(OrderUpdateParameters orderUpdateParameters) {
        throw new UnsupportedOperationException("Trading is not supported in replay");
    }
}

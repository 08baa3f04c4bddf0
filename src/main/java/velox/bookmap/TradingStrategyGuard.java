/*
 * Guards a strategy's access to its provider. Provider calls throw once the provider has been
 * detached, and strategy update generators in user messages are wrapped in both directions. After
 * markAsTradingStrategy, orders and updates must be the exact objects the routed listener last
 * recorded in its own lastOrderParameters or lastUpdateParameters, which this instance likewise
 * records for what it sends. replaceProvider and detachProvider move the listener registration
 * along with the provider reference.
 */
package velox.bookmap;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.ListenableHelper;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.layers.Layer1ApiTimeSource;
import velox.api.layer1.messages.Layer1ApiUserMessageAddStrategyUpdateGenerator;

/**
 * Relay that checks the strategy life cycle on provider calls and wraps strategy update generators
 * that are neither filtered nor annotated.
 * 
 * The last sent order and update parameters are remembered in {@link #lastOrderParameters} and
 * {@link #lastUpdateParameters}. Once marked as trading strategy, orders that were not passed
 * through the routed listener are rejected.
 */
public class TradingStrategyGuard extends ListenableProviderRelay {

    /**
     * Set on every sendOrder before forwarding and cleared by whoever checks it, so one recording
     * admits one order.
     */
    protected OrderSendParameters lastOrderParameters = null;
    protected OrderUpdateParameters lastUpdateParameters = null;

    private boolean tradingStrategy = false;

    public TradingStrategyGuard(Layer1ApiProvider provider) {
        super(provider);
    }

    public TradingStrategyGuard(Layer1ApiProvider provider, boolean handleLegacyHistoricalGenerators) {
        super(provider, handleLegacyHistoricalGenerators);
    }

    /**
     * detachProvider nulls wrappedProvider, so a later call here throws a LayerStateException
     * naming the method.
     */
    private void assertConnected(String methodName) {
        if (wrappedProvider == null) {
            String errMessage = String.format(
                    "Strategy life cycle is violated! Layer1ApiProvider#%s call was made while strategy was disconnected..",
                    methodName);
            throw new LayerStateException(errMessage);
        }
    }

    /**
     * Swaps provider that is held by this instance, moving the listeners to the new provider.
     * @param target new provider
     */
    public void replaceProvider(Layer1ApiProvider target) {
        // Listeners come off the old provider before the swap and go onto the new one after it, so
        // events never arrive from both.
        ListenableHelper.removeListeners(wrappedProvider, this);
        wrappedProvider = target;
        ListenableHelper.addListeners(wrappedProvider, this);
    }
    
    /**
     * Removes listeners from provider and drops the reference to it.
     */
    public void detachProvider() {
        ListenableHelper.removeListeners(wrappedProvider, this);
        wrappedProvider = null;
    }

    @Override
    public void sendOrder(OrderSendParameters orderSendParameters) {
        if (tradingStrategy) {
            // Identity, not equality: an equal but separately built parameters object counts as
            // coming from the wrong user.
            boolean tradedFromWrongUser = (routedListener == null || routedListener.lastOrderParameters != orderSendParameters);
            if (routedListener != null) {
                // Cleared whether or not the check passes, so the same recorded object can't
                // authorize a second order.
                routedListener.lastOrderParameters = null;
            }
            if (tradedFromWrongUser) {
                rejectNonTradingStrategy();
            }
        }
        // Recorded before forwarding, so that code whose routed listener is this instance can
        // match it by identity.
        lastOrderParameters = orderSendParameters;
        super.sendOrder(orderSendParameters);
    }

    @Override
    public void updateOrder(OrderUpdateParameters orderUpdateParameters) {
        if (tradingStrategy) {
            boolean tradedFromWrongUser = (routedListener == null || routedListener.lastUpdateParameters != orderUpdateParameters);
            if (routedListener != null) {
                routedListener.lastUpdateParameters = null;
            }
            if (tradedFromWrongUser) {
                rejectNonTradingStrategy();
            }
        }
        lastUpdateParameters = orderUpdateParameters;
        super.updateOrder(orderUpdateParameters);
    }

    private void rejectNonTradingStrategy() {
        // The error is thrown on a fresh thread as well as here, so it still surfaces as an
        // uncaught error even if the caller catches it.
        ThreadUtils.createThread(() -> {
            throw new AssertionError("Strategy that is not marked as trading strategy attempted to trade");
        }).start();
        throw new AssertionError("Strategy that is not marked as trading strategy attempted to trade");
    }

    /**
     * Enables checking that orders and order updates come through the routed listener.
     */
    public void markAsTradingStrategy() {
        // One-way: nothing here sets the flag back to false.
        tradingStrategy = true;
    }

    @Override
    public String formatPrice(String alias, double price) {
        assertConnected("formatPrice");
        return super.formatPrice(alias, price);
    }

    @Override
    public void subscribe(SubscribeInfo subscribeInfo) {
        assertConnected("subscribe");
        super.subscribe(subscribeInfo);
    }

    @Override
    public void unsubscribe(String alias) {
        assertConnected("unsubscribe");
        super.unsubscribe(alias);
    }

    @Override
    public void login(LoginData loginData) {
        assertConnected("login");
        super.login(loginData);
    }

    @Override
    @Layer1ApiTimeSource.a
    public long getCurrentTime() {
        assertConnected("getCurrentTime");
        return super.getCurrentTime();
    }

    @Override
    public void close() {
        assertConnected("close");
        super.close();
    }

    @Override
    public String getSource() {
        assertConnected("getSource");
        return super.getSource();
    }

    @Override
    public Object sendUserMessage(Object data) {
        assertConnected("sendUserMessage");
        // Generators added from the strategy side are wrapped before going down, just as they are
        // in onUserMessage.
        if (data instanceof Layer1ApiUserMessageAddStrategyUpdateGenerator) {
            data = wrapGenerator((Layer1ApiUserMessageAddStrategyUpdateGenerator) data);
        }
        return super.sendUserMessage(data);
    }

    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        assertConnected("getSupportedFeatures");
        return super.getSupportedFeatures();
    }

    @Override
    public void onUserMessage(Object data) {
        if (data instanceof Layer1ApiUserMessageAddStrategyUpdateGenerator) {
            data = wrapGenerator((Layer1ApiUserMessageAddStrategyUpdateGenerator) data);
        }
        super.onUserMessage(data);
    }

    private Layer1ApiUserMessageAddStrategyUpdateGenerator wrapGenerator(
            Layer1ApiUserMessageAddStrategyUpdateGenerator message) {
        // Exact class match: a subclass of FilteredStrategyUpdateGenerator is wrapped again unless
        // it carries Annotated.
        boolean isGeneratorFiltered = message.generator.getClass() == FilteredStrategyUpdateGenerator.class;
        boolean isAnnotated = message.generator.getClass().getAnnotation(Annotated.class) != null;
        if (!isGeneratorFiltered && !isAnnotated) {
            // The new message copies strategyClass, generatorName, isAdd, shouldReceiveHistory and
            // info, and wraps the generator in FilteredStrategyUpdateGenerator; the original
            // message object is left as is.
            message = new Layer1ApiUserMessageAddStrategyUpdateGenerator(message.strategyClass, message.generatorName,
                    message.isAdd, message.shouldReceiveHistory, new FilteredStrategyUpdateGenerator(message.generator),
                    message.info);
        }
        return message;
    }

}

/*
 * Stands between an upstream provider and its own listeners, forwarding requests up and events
 * down. Incoming events update or consult InstrumentAliasFilter. When routeToDelegate is set and
 * the filter does not report the alias or order id, the event goes to delegate instead of the
 * listeners. Outgoing calls for aliases, orders or logins that the filter does not claim go to
 * fallbackDelegate when one is set, and otherwise to the provider. After close, listener
 * notifications are skipped, but delegate routing is not gated by the flag.
 */
package velox.bookmap;

import java.util.concurrent.atomic.AtomicBoolean;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.Layer1ApiBasicListenable;
import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.Layer1ApiListener;
import velox.api.layer1.Layer1ApiMboDataListener;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.Layer1ApiTradingListener;
import velox.api.layer1.common.ListenableHelper;
import velox.api.layer1.data.BalanceInfo;
import velox.api.layer1.data.DisconnectionReason;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.LoginFailedReason;
import velox.api.layer1.data.MarketMode;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.data.SystemTextMessageType;
import velox.api.layer1.data.TradeInfo;

public class ForwardingLayer1ApiProvider extends Layer1ApiBasicListenable
        implements Layer1ApiListener, Layer1ApiProvider {
    
    /**
     * Fed from onInstrumentAdded and onOrderUpdated. Its containsAlias, containsOrderId and
     * isOrderSupported answers decide every routing choice below.
     */
    private final InstrumentAliasFilter filter = new InstrumentAliasFilter();
    
    protected Layer1ApiProvider provider = null;
    
    /**
     * Receives events the filter does not claim, and only while routeToDelegate is true. When it
     * is null, such events are dropped.
     */
    protected StrategyLifecycleGuard delegate = null;
    
    /**
     * Target for outgoing requests the filter does not claim. When it is null, every request goes
     * to the provider.
     */
    private StrategyLifecycleGuard fallbackDelegate = null;
    
    /**
     * Plain public field, read on each event. When false, every event goes to this object's
     * listeners whatever the filter says.
     */
    public boolean routeToDelegate = false;
    
    /**
     * Set by close and checked before each listener call, so a close during a loop stops the
     * remaining notifications.
     */
    private AtomicBoolean closed = new AtomicBoolean();
    
    public ForwardingLayer1ApiProvider(Layer1ApiProvider provider) {
        // The public constructor always registers for the provider's events.
        this(provider, true);
    }
    
    /**
     * With false, the object is not registered on the provider, so no events reach it from there
     * unless it is registered elsewhere.
     */
    protected ForwardingLayer1ApiProvider(Layer1ApiProvider provider, boolean registerListeners) {
        this.provider = provider;
        if (registerListeners) {
            ListenableHelper.addListeners(provider, this);
        }
    }
    
    /**
     * Plain assignment; the next routed event uses whatever delegate is set at that moment.
     */
    public final void setDelegate(StrategyLifecycleGuard delegate) {
        this.delegate = delegate;
    
    }
    
    public final void setFallbackDelegate(StrategyLifecycleGuard fallbackDelegate) {
        this.fallbackDelegate = fallbackDelegate;
    }
    
    @Override
    public String formatPrice(String alias, double price) {
        // Without a fallback, every alias goes to the provider. With one, only aliases the filter
        // contains go to the provider.
        if (fallbackDelegate != null && !filter.containsAlias(alias)) {
            return fallbackDelegate.formatPrice(alias, price);
        } else {
            return provider.formatPrice(alias, price);
        }
    }
    
    @Override
    public void subscribe(SubscribeInfo subscribeInfo) {
        // Always goes to the provider, unlike the other alias-based requests.
        provider.subscribe(subscribeInfo);
    }
    
    @Override
    public void unsubscribe(String alias) {
        // Unsubscribe follows the alias rule even though subscribe does not.
        if (fallbackDelegate != null && !filter.containsAlias(alias)) {
            fallbackDelegate.unsubscribe(alias);
        } else {
            provider.unsubscribe(alias);
        }
    }
    
    @Override
    public void sendOrder(OrderSendParameters orderSendParameters) {
        // Routed by the whole send parameters rather than by alias.
        if (fallbackDelegate != null && !filter.isOrderSupported(orderSendParameters)) {
            fallbackDelegate.sendOrder(orderSendParameters);
        } else {
            provider.sendOrder(orderSendParameters);
        }
    }
    
    @Override
    public void updateOrder(OrderUpdateParameters orderUpdateParameters) {
        // Routed by order id, which the filter receives through trackOrder in onOrderUpdated.
        if (fallbackDelegate != null && !filter.containsOrderId(orderUpdateParameters.orderId)) {
            fallbackDelegate.updateOrder(orderUpdateParameters);
        } else {
            provider.updateOrder(orderUpdateParameters);
        }
    }
    
    @Override
    public void login(LoginData loginData) {
        // The only request routed by type: DxFeedLoginData goes to the fallback, and any other
        // login goes to the provider.
        if (fallbackDelegate != null && loginData instanceof DxFeedLoginData) {
            fallbackDelegate.login(loginData);
        } else {
            provider.login(loginData);
        }
    }
    
    @Override
    public long getCurrentTime() {
        return provider.getCurrentTime();
    }
    
    @Override
    public void close() {
        // The flag is set first, so events arriving while the provider closes are no longer passed
        // to listeners.
        closed.set(true);
        provider.close();
    }
    
    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        // The filter is updated before the routing check, so the check sees this instrument's
        // info.
        filter.updateInstrument(alias, instrumentInfo);
        if (!routeToDelegate || filter.containsAlias(alias)) {
            // Example: with routeToDelegate false, or with the alias known to the filter, every
            // instrument listener gets the call. Otherwise only delegate gets it, if one is set.
            for (Layer1ApiInstrumentListener listener : instrumentListeners) {
                if (!closed.get()) {
                    listener.onInstrumentAdded(alias, instrumentInfo);
                }
            }
        } else {
            // A null delegate drops the event, with no fallback to the listeners.
            if (delegate != null) {
                delegate.onInstrumentAdded(alias, instrumentInfo);
            }
        }
    }
    
    @Override
    public void onInstrumentRemoved(String alias) {
        // No filter update happens here; only onInstrumentAdded feeds instrument data to the
        // filter.
        if (!routeToDelegate || filter.containsAlias(alias)) {
            for (Layer1ApiInstrumentListener listener : instrumentListeners) {
                if (!closed.get()) {
                    listener.onInstrumentRemoved(alias);
                }
            }
        } else {
            if (delegate != null) {
                delegate.onInstrumentRemoved(alias);
            }
        }
    }
    
    @Override
    public void onInstrumentNotFound(String symbol, String exchange, String type) {
        // Not-found and already-subscribed notices carry no alias and always go to the listeners,
        // never to delegate.
        for (Layer1ApiInstrumentListener listener : instrumentListeners) {
            if (!closed.get()) {
                listener.onInstrumentNotFound(symbol, exchange, type);
            }
        }
    }
    
    @Override
    public void onInstrumentAlreadySubscribed(String symbol, String exchange, String type) {
        for (Layer1ApiInstrumentListener listener : instrumentListeners) {
            if (!closed.get()) {
                listener.onInstrumentAlreadySubscribed(symbol, exchange, type);
            }
        }
    }
    
    @Override
    public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
        if (!routeToDelegate || filter.containsAlias(alias)) {
            for (Layer1ApiDataListener listener : dataListeners) {
                if (!closed.get()) {
                    listener.onTrade(alias, price, size, tradeInfo);
                }
            }
        } else {
            if (delegate != null) {
                delegate.onTrade(alias, price, size, tradeInfo);
            }
        }
    }
    
    @Override
    public void onDepth(String alias, boolean isBid, int price, int size) {
        // Same alias rule as onTrade. The MBO and market-mode handlers below repeat it with their
        // own listener lists.
        if (!routeToDelegate || filter.containsAlias(alias)) {
            for (Layer1ApiDataListener listener : dataListeners) {
                if (!closed.get()) {
                    listener.onDepth(alias, isBid, price, size);
                }
            }
        } else {
            if (delegate != null) {
                delegate.onDepth(alias, isBid, price, size);
            }
        }
    }
    
    @Override
    public void onMboSend(String alias, String orderId, boolean isBid, int price, int size) {
        if (!routeToDelegate || filter.containsAlias(alias)) {
            // MBO events go to mboDataListeners, a separate list from dataListeners.
            for (Layer1ApiMboDataListener listener : mboDataListeners) {
                if (!closed.get()) {
                    listener.onMboSend(alias, orderId, isBid, price, size);
                }
            }
        } else {
            if (delegate != null) {
                delegate.onMboSend(alias, orderId, isBid, price, size);
            }
        }
    }
    
    @Override
    public void onMboReplace(String alias, String orderId, int newPrice, int newSize) {
        if (!routeToDelegate || filter.containsAlias(alias)) {
            for (Layer1ApiMboDataListener listener : mboDataListeners) {
                if (!closed.get()) {
                    listener.onMboReplace(alias, orderId, newPrice, newSize);
                }
            }
        } else {
            if (delegate != null) {
                delegate.onMboReplace(alias, orderId, newPrice, newSize);
            }
        }
    }
    
    @Override
    public void onMboCancel(String alias, String orderId) {
        if (!routeToDelegate || filter.containsAlias(alias)) {
            for (Layer1ApiMboDataListener listener : mboDataListeners) {
                if (!closed.get()) {
                    listener.onMboCancel(alias, orderId);
                }
            }
        } else {
            if (delegate != null) {
                delegate.onMboCancel(alias, orderId);
            }
        }
    }
    
    @Override
    public void onMarketMode(String alias, MarketMode marketMode) {
        if (!routeToDelegate || filter.containsAlias(alias)) {
            for (Layer1ApiDataListener listener : dataListeners) {
                if (!closed.get()) {
                    listener.onMarketMode(alias, marketMode);
                }
            }
        } else {
            if (delegate != null) {
                delegate.onMarketMode(alias, marketMode);
            }
        }
    }
    
    @Override
    public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
        // The update is passed to the filter before the alias check, so the routing below and
        // later order-id checks read state that includes it.
        filter.trackOrder(orderInfoUpdate);
        
        if (!routeToDelegate || filter.containsAlias(orderInfoUpdate.instrumentAlias)) {
            for (Layer1ApiTradingListener listener : tradingListeners) {
                if (!closed.get()) {
                    listener.onOrderUpdated(orderInfoUpdate);
                }
            }
        } else {
            if (delegate != null) {
                delegate.onOrderUpdated(orderInfoUpdate);
            }
        }
    }
    
    @Override
    public void onOrderExecuted(ExecutionInfo executionInfo) {
        // Routed by order id instead of alias.
        if (!routeToDelegate || filter.containsOrderId(executionInfo.orderId)) {
            for (Layer1ApiTradingListener listener : tradingListeners) {
                if (!closed.get()) {
                    listener.onOrderExecuted(executionInfo);
                }
            }
        } else {
            if (delegate != null) {
                delegate.onOrderExecuted(executionInfo);
            }
        }
    }
    
    @Override
    public void onStatus(StatusInfo statusInfo) {
        // Routed by the status's instrument alias.
        if (!routeToDelegate || filter.containsAlias(statusInfo.instrumentAlias)) {
            for (Layer1ApiTradingListener listener : tradingListeners) {
                if (!closed.get()) {
                    listener.onStatus(statusInfo);
                }
            }
        } else {
            if (delegate != null) {
                delegate.onStatus(statusInfo);
            }
        }
    }
    
    @Override
    public void onBalance(BalanceInfo balanceInfo) {
        // Balance and each admin event below go only to this object's listeners. They skip the
        // filter and never reach delegate.
        for (Layer1ApiTradingListener listener : tradingListeners) {
            if (!closed.get()) {
                listener.onBalance(balanceInfo);
            }
        }
    }
    
    @Override
    public void onLoginFailed(LoginFailedReason reason, String description) {
        // Login and connection events are passed along even when routeToDelegate is set.
        for (Layer1ApiAdminListener listener : adminListeners) {
            if (!closed.get()) {
                listener.onLoginFailed(reason, description);
            }
        }
    }
    
    @Override
    public void onLoginSuccessful() {
        for (Layer1ApiAdminListener listener : adminListeners) {
            if (!closed.get()) {
                listener.onLoginSuccessful();
            }
        }
    }
    
    @Override
    public void onConnectionLost(DisconnectionReason reason, String description) {
        for (Layer1ApiAdminListener listener : adminListeners) {
            if (!closed.get()) {
                listener.onConnectionLost(reason, description);
            }
        }
    }
    
    @Override
    public void onConnectionRestored() {
        for (Layer1ApiAdminListener listener : adminListeners) {
            if (!closed.get()) {
                listener.onConnectionRestored();
            }
        }
    }
    
    @Override
    public void onSystemTextMessage(String text, SystemTextMessageType type) {
        for (Layer1ApiAdminListener listener : adminListeners) {
            if (!closed.get()) {
                listener.onSystemTextMessage(text, type);
            }
        }
    }
    
    @Override
    public void onUserMessage(Object data) {
        // User messages are fanned out downward only; sendUserMessage is the upward path to the
        // provider.
        for (Layer1ApiAdminListener listener : adminListeners) {
            if (!closed.get()) {
                listener.onUserMessage(data);
            }
        }
    }
    
    @Override
    public String getSource() {
        // Source, time, features and user-message sends always query the provider, never a
        // delegate.
        return provider.getSource();
    }
    
    @Override
    public Object sendUserMessage(Object data) {
        // Returns the provider's reply unchanged.
        return provider.sendUserMessage(data);
    }
    
    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        return provider.getSupportedFeatures();
    }
}

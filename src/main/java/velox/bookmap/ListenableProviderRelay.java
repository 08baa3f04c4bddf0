/*
 * Sits between a wrapped provider and the listeners registered on this object, passing calls down
 * and events up. Outgoing calls go to wrappedProvider unless alternateProvider is set and the
 * router, fed by instrument and order events, rejects the alias, order or login type; in that case
 * they go to alternateProvider. Incoming events go to the registered listeners when routingEnabled
 * is false or the router allows their alias or order; otherwise they go to routedListener, if one
 * is set. After close() sets the closed flag, listeners stop receiving events. Outgoing routing is
 * switched on by alternateProvider being set, incoming routing by routingEnabled.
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
import velox.api.layer1.layers.Layer1ApiTimeSource;

public class ListenableProviderRelay extends Layer1ApiBasicListenable
    implements Layer1ApiListener, Layer1ApiProvider, Layer1ApiTimeSource {

    /**
     * Shared by both directions. Instrument and order events update it, and most routing decisions
     * below ask it; login checks only the data's type.
     */
    private final AliasFilter2 router = new AliasFilter2();

    /**
     * Receives every call not sent to alternateProvider, including subscribe, time, source, user
     * message requests and supported features.
     */
    protected Layer1ApiProvider wrappedProvider;
    /**
     * Gets the incoming events the router rejects while routingEnabled is set; when null, such
     * events are dropped.
     */
    protected TimedExecutor routedListener = null;
    /**
     * While null, every outgoing call goes to wrappedProvider whatever the router says.
     */
    protected TimedModuleLayer alternateProvider = null;
    /**
     * When false, instrument and order events still update the router, but incoming events never
     * consult it.
     */
    boolean routingEnabled = false;
    /**
     * Checked before each listener call, so a close() during a delivery loop skips the remaining
     * listeners.
     */
    protected AtomicBoolean closed = new AtomicBoolean();

    public ListenableProviderRelay(Layer1ApiProvider provider) {
        this(provider, true);
    }

    /**
     * Allows the relay to be extended without registering itself as listener of the wrapped provider.
     */
    protected ListenableProviderRelay(Layer1ApiProvider provider, boolean registerListeners) {
        // With registerListeners false, nothing here subscribes this relay to the provider's
        // events.
        this.wrappedProvider = provider;
        if (registerListeners) {
            ListenableHelper.addListeners(provider, this);
        }
    }

    /**
     * The new listener receives the next rejected event; passing null drops rejected events from
     * then on.
     */
    public void setRoutedListener(TimedExecutor routedListener) {
        this.routedListener = routedListener;
    }

    public void setAlternateProvider(TimedModuleLayer alternateProvider) {
        this.alternateProvider = alternateProvider;
    }

    @Override
    public String formatPrice(String alias, double price) {
        // Prices for aliases the router rejects are formatted by alternateProvider.
        if (alternateProvider == null || router.isAliasAllowed(alias)) {
            return wrappedProvider.formatPrice(alias, price);
        }
        return alternateProvider.formatPrice(alias, price);
    }

    @Override
    public void subscribe(SubscribeInfo subscribeInfo) {
        // Unlike the other routed outgoing calls, subscribe always goes to wrappedProvider,
        // whatever the router says.
        wrappedProvider.subscribe(subscribeInfo);
    }

    @Override
    public void unsubscribe(String alias) {
        if (alternateProvider == null || router.isAliasAllowed(alias)) {
            wrappedProvider.unsubscribe(alias);
        } else {
            alternateProvider.unsubscribe(alias);
        }
    }

    @Override
    public void sendOrder(OrderSendParameters sendParameters) {
        // Orders are routed by router.isOrderSendAllowed on the send parameters, not by alias.
        if (alternateProvider == null || router.isOrderSendAllowed(sendParameters)) {
            wrappedProvider.sendOrder(sendParameters);
        } else {
            alternateProvider.sendOrder(sendParameters);
        }
    }

    @Override
    public void updateOrder(OrderUpdateParameters orderUpdateParameters) {
        // Updates are routed by order id. Orders the router reports as tracked stay with
        // wrappedProvider; the router learns orders through trackOrder in onOrderUpdated, so an
        // update for an untracked order goes to alternateProvider.
        if (alternateProvider == null || router.isOrderTracked(orderUpdateParameters.orderId)) {
            wrappedProvider.updateOrder(orderUpdateParameters);
        } else {
            alternateProvider.updateOrder(orderUpdateParameters);
        }
    }

    @Override
    public void login(LoginData loginData) {
        // Login is routed by the runtime class of loginData alone; the router is not consulted.
        if (alternateProvider == null || !(loginData instanceof DxFeedLoginData)) {
            wrappedProvider.login(loginData);
        } else {
            alternateProvider.login(loginData);
        }
    }

    @Layer1ApiTimeSource.a
    @Override
    public long getCurrentTime() {
        // Time always comes from wrappedProvider, even for aliases served by alternateProvider.
        return wrappedProvider.getCurrentTime();
    }

    @Override
    public Layer1ApiProvider getTimeSource() {
        // Without a wrapped provider this relay is its own time source. Otherwise the lookup
        // continues through the wrapped provider via Layer1ApiTimeSource.getTimeSource.
        if (wrappedProvider == null) return this;
        return Layer1ApiTimeSource.getTimeSource(wrappedProvider);
    }

    @Override
    public void close() {
        // The flag is set before the wrapped provider is closed, so events it emits while closing
        // are no longer passed to listeners.
        closed.set(true);
        wrappedProvider.close();
    }

    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        // The router learns about the instrument before the routing check, so the check for this
        // alias can use it.
        router.updateInstrument(alias, instrumentInfo);
        if (!routingEnabled || router.isAliasAllowed(alias)) {
            for (Layer1ApiInstrumentListener listener : instrumentListeners) {
                if (!closed.get()) {
                    listener.onInstrumentAdded(alias, instrumentInfo);
                }
            }
        } else {
            // A rejected alias is dropped when no routedListener is set.
            if (routedListener != null) {
                routedListener.onInstrumentAdded(alias, instrumentInfo);
            }
        }
    }

    @Override
    public void onInstrumentRemoved(String alias) {
        // Unlike onInstrumentAdded, removal does not update the router; the check uses what the
        // router learned earlier.
        if (!routingEnabled || router.isAliasAllowed(alias)) {
            for (Layer1ApiInstrumentListener listener : instrumentListeners) {
                if (!closed.get()) {
                    listener.onInstrumentRemoved(alias);
                }
            }
        } else {
            if (routedListener != null) {
                routedListener.onInstrumentRemoved(alias);
            }
        }
    }

    @Override
    public void onInstrumentNotFound(String symbol, String exchange, String type) {
        // Not-found and already-subscribed notices carry no alias, so they skip routing and go to
        // the registered listeners.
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
        // Trades, depth, MBO and market mode events are all routed by alias in this same way.
        if (!routingEnabled || router.isAliasAllowed(alias)) {
            for (Layer1ApiDataListener listener : dataListeners) {
                if (!closed.get()) {
                    listener.onTrade(alias, price, size, tradeInfo);
                }
            }
        } else {
            if (routedListener != null) {
                routedListener.onTrade(alias, price, size, tradeInfo);
            }
        }
    }

    @Override
    public void onDepth(String alias, boolean isBid, int price, int size) {
        if (!routingEnabled || router.isAliasAllowed(alias)) {
            for (Layer1ApiDataListener listener : dataListeners) {
                if (!closed.get()) {
                    listener.onDepth(alias, isBid, price, size);
                }
            }
        } else {
            if (routedListener != null) {
                routedListener.onDepth(alias, isBid, price, size);
            }
        }
    }

    @Override
    public void onMboSend(String alias, String id, boolean isBid, int price, int size) {
        if (!routingEnabled || router.isAliasAllowed(alias)) {
            // MBO events go to the MBO listeners and are routed by alias only; the order id is not
            // checked.
            for (Layer1ApiMboDataListener listener : mboDataListeners) {
                if (!closed.get()) {
                    listener.onMboSend(alias, id, isBid, price, size);
                }
            }
        } else {
            if (routedListener != null) {
                routedListener.onMboSend(alias, id, isBid, price, size);
            }
        }
    }

    @Override
    public void onMboReplace(String alias, String id, int price, int size) {
        if (!routingEnabled || router.isAliasAllowed(alias)) {
            for (Layer1ApiMboDataListener listener : mboDataListeners) {
                if (!closed.get()) {
                    listener.onMboReplace(alias, id, price, size);
                }
            }
        } else {
            if (routedListener != null) {
                routedListener.onMboReplace(alias, id, price, size);
            }
        }
    }

    @Override
    public void onMboCancel(String alias, String id) {
        if (!routingEnabled || router.isAliasAllowed(alias)) {
            for (Layer1ApiMboDataListener listener : mboDataListeners) {
                if (!closed.get()) {
                    listener.onMboCancel(alias, id);
                }
            }
        } else {
            if (routedListener != null) {
                routedListener.onMboCancel(alias, id);
            }
        }
    }

    @Override
    public void onMarketMode(String alias, MarketMode marketMode) {
        if (!routingEnabled || router.isAliasAllowed(alias)) {
            for (Layer1ApiDataListener listener : dataListeners) {
                if (!closed.get()) {
                    listener.onMarketMode(alias, marketMode);
                }
            }
        } else {
            if (routedListener != null) {
                routedListener.onMarketMode(alias, marketMode);
            }
        }
    }

    @Override
    public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
        // trackOrder runs for every update, rejected ones included, so later updateOrder and
        // onOrderExecuted calls can be routed by this order's id.
        router.trackOrder(orderInfoUpdate);
        if (!routingEnabled || router.isAliasAllowed(orderInfoUpdate.instrumentAlias)) {
            for (Layer1ApiTradingListener listener : tradingListeners) {
                if (!closed.get()) {
                    listener.onOrderUpdated(orderInfoUpdate);
                }
            }
        } else {
            if (routedListener != null) {
                routedListener.onOrderUpdated(orderInfoUpdate);
            }
        }
    }

    @Override
    public void onOrderExecuted(ExecutionInfo executionInfo) {
        // Executions are routed by whether the router tracks their order id, not by alias. When
        // routing is on, an execution for an order the router does not track goes to
        // routedListener.
        if (!routingEnabled || router.isOrderTracked(executionInfo.orderId)) {
            for (Layer1ApiTradingListener listener : tradingListeners) {
                if (!closed.get()) {
                    listener.onOrderExecuted(executionInfo);
                }
            }
        } else {
            if (routedListener != null) {
                routedListener.onOrderExecuted(executionInfo);
            }
        }
    }

    @Override
    public void onStatus(StatusInfo statusInfo) {
        // Status is routed by its instrumentAlias.
        if (!routingEnabled || router.isAliasAllowed(statusInfo.instrumentAlias)) {
            for (Layer1ApiTradingListener listener : tradingListeners) {
                if (!closed.get()) {
                    listener.onStatus(statusInfo);
                }
            }
        } else {
            if (routedListener != null) {
                routedListener.onStatus(statusInfo);
            }
        }
    }

    @Override
    public void onBalance(BalanceInfo balanceInfo) {
        // Balance updates are never routed.
        for (Layer1ApiTradingListener listener : tradingListeners) {
            if (!closed.get()) {
                listener.onBalance(balanceInfo);
            }
        }
    }

    @Override
    public void onLoginFailed(LoginFailedReason reason, String info) {
        // Admin events skip routing and go to every admin listener until the relay is closed.
        for (Layer1ApiAdminListener listener : adminListeners) {
            if (!closed.get()) {
                listener.onLoginFailed(reason, info);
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
    public void onConnectionLost(DisconnectionReason reason, String info) {
        for (Layer1ApiAdminListener listener : adminListeners) {
            if (!closed.get()) {
                listener.onConnectionLost(reason, info);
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
    public void onSystemTextMessage(String message, SystemTextMessageType type) {
        for (Layer1ApiAdminListener listener : adminListeners) {
            if (!closed.get()) {
                listener.onSystemTextMessage(message, type);
            }
        }
    }

    @Override
    public void onUserMessage(Object data) {
        // User messages reach admin listeners directly; routedListener never sees them.
        for (Layer1ApiAdminListener listener : adminListeners) {
            if (!closed.get()) {
                listener.onUserMessage(data);
            }
        }
    }

    @Override
    public String getSource() {
        // Source, user message requests and supported features always come from wrappedProvider.
        return wrappedProvider.getSource();
    }

    @Override
    public Object sendUserMessage(Object request) {
        return wrappedProvider.sendUserMessage(request);
    }

    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        return wrappedProvider.getSupportedFeatures();
    }

    /**
     * Affects only incoming events; outgoing routing depends on alternateProvider being set.
     */
    public void setRoutingEnabled(boolean routingEnabled) {
        this.routingEnabled = routingEnabled;
    }
}

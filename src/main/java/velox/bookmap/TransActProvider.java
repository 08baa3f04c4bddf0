/*
 * Adapter over the TA provider that rewrites its order statuses, connection warnings and depth
 * updates into Layer1 events before passing them on to the base provider. Each resolved symbol
 * gets a DepthBook mirroring its levels; when a symbol resolves again after a reconnect, the next
 * update on each side first zeroes the old levels that update leaves out. Order ids whose last
 * status was active are kept in a set that gates modifications, is cleared when the order
 * connection drops, and decides which known orders are marked cancelled once statuses have been
 * reported again. Warning texts are matched to drive login results, reconnection and the combined
 * connection-lost state.
 */
package velox.bookmap;

import bookmap.adapter.InstrumentResolutionRequest;
import bookmap.adapter.InstrumentResolutionResponse;
import bookmap.adapter.ProvidersFactory;
import bookmap.adapter.ta.ITaListener;
import bookmap.adapter.ta.ITaProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.data.DisconnectionReason;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeaturesBuilder;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.LoginFailedReason;
import velox.api.layer1.data.OrderDuration;
import velox.api.layer1.data.OrderInfoBuilder;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.data.SystemTextMessageType;
import velox.api.layer1.data.UserPasswordDemoLoginData;

public final class TransActProvider extends BaseProvider implements ITaListener {
    private final ITaProvider taProvider;
    /**
     * Last connection state sent to admin listeners, so updateConnectionStatus notifies only on a
     * change.
     */
    private boolean notifiedConnectionLost = false;
    private boolean priceConnectionLost = false;
    private boolean orderConnectionLost = false;
    private UserPasswordDemoLoginData loginData;
    /**
     * Set when the TA connection is being restored; the next successful-logon message then takes
     * the reconnect path instead of reporting a fresh login.
     */
    private boolean reconnecting = false;
    /**
     * Order ids whose last reported status is active; every access synchronizes on the set itself.
     */
    private final HashSet<String> activeOrderIds = new HashSet<>();
    /**
     * Ticker to mirrored book; an entry exists once the symbol has resolved successfully.
     */
    private final ConcurrentHashMap<String, DepthBook> resolvedSymbols = new ConcurrentHashMap<>();

    public TransActProvider() {
        // The CLR is loaded before any ProvidersFactory call; the new provider reports back to
        // this object and is also stored in the base class.
        ClrLoader.loadClr();
        ProvidersFactory.SetRecordRawData(CedroConfig.recordRawData);
        taProvider = ProvidersFactory.CreateTaProvider(this);
        super.provider = taProvider;
    }

    @Override
    public void subscribe(SubscribeInfo subscribeInfo) {
        // Exchange and type are dropped, matching getSupportedFeatures.
        super.subscribe(new SubscribeInfo(subscribeInfo.symbol, null, null));
    }

    @Override
    public void OnInstumentResolutionCompleted(InstrumentResolutionResponse response) {
        String symbolName = response.getResolvedSymbolName();
        if (response.isSuccessfull()) {
            // putIfAbsent returns null only on the first resolution, which goes to the base class
            // as usual; a repeat leaves the existing book in place.
            DepthBook previous = resolvedSymbols.putIfAbsent(symbolName, new DepthBook());
            DepthBook depthBook = resolvedSymbols.get(symbolName);

            if (previous == null) {
                super.OnInstumentResolutionCompleted(response);
                return;
            }

            // symbol resolved again: both sides get reset on their next update
            depthBook.flagged = true;
            // enabled marks the bid side and flagged the ask side for a reset, as tested in
            // on_depth_incr.
            depthBook.enabled = true;

        } else {
            super.OnInstumentResolutionCompleted(response);
        }
    }

    @Override
    public void on_depth_incr(String ticker, boolean isBid, int[] px, int[] sz) {
        DepthBook depthBook = resolvedSymbols.get(ticker);
        // A side is reset only if marked: bids when enabled, asks when flagged. Prices are copied
        // before the side is cleared and its mark dropped, so the reset happens once.
        if (depthBook != null && ((depthBook.enabled && isBid) || (depthBook.flagged && !isBid))) {
            List<Integer> oldPx = new ArrayList<>();
            oldPx.addAll(isBid ? depthBook.getBidMap().keySet() : depthBook.getAskMap().keySet());
            Collections.reverse(oldPx);
            if (isBid) {
                depthBook.enabled = false;
                depthBook.getBidMap().clear();
            } else {
                depthBook.flagged = false;
                depthBook.getAskMap().clear();
            }

            // clear the old levels that are not part of the fresh update
            dataListeners.forEach(l -> {
                oldPx.forEach(x -> {
                    if (IntStream.of(px).noneMatch(v -> v == x)) {
                        l.onDepth(ticker, isBid, x, 0);
                    }
                });
            });

        }

                // Every update, the first after a reset included, is written into the book so a
                // later reset knows which levels exist; sz must be at least as long as px.
                if (depthBook != null) {

                    for(int i = 0; i < px.length; ++i) {

                        depthBook.onUpdate(isBid, px[i], sz[i]);

                    }

                }

        // The update itself is forwarded after the zeroes, so listeners see stale levels removed
        // before the new sizes.
        super.on_depth_incr(ticker, isBid, px, sz);
    }

    @Override
    public void unsubscribe(String symbol) {
        super.unsubscribe(symbol);
        // Dropping the book makes a later resolution of this symbol count as the first.
        resolvedSymbols.remove(symbol);
    }


    @Override
    public void login(LoginData data) {
        // The login data must be this type or the cast throws; it is kept so the gatekeeper-error
        // branch can reconnect with the same credentials.
        loginData = (UserPasswordDemoLoginData)data;
        taProvider.Connect(loginData.user, loginData.password, loginData.isDemo, CedroConfig.connectOption);
    }

    @Override
    protected String normalizeSymbol(String symbol, String exchange) {
        return symbol;
    }

    @Override
    protected boolean isPriceValid(double price) {
        return true;
    }

    @Override
    protected String toTaDuration(OrderDuration duration) {
        // Only GTC and DAY are accepted, matching the advertised durations; any other duration
        // throws.
        if (duration != OrderDuration.GTC && duration != OrderDuration.DAY) {
            throw new RuntimeException(duration + " not supported");
        }

        return super.toTaDuration(duration);
    }

    @Override
    public void updateOrder(OrderUpdateParameters parameters) {
        String orderId = parameters.orderId;
        synchronized (activeOrderIds) {
            // Updates for orders not currently active are dropped, including every order between a
            // connection loss and its next active status report.
            if (activeOrderIds.contains(orderId))
                super.updateOrder(parameters);
        }
    }

    @Override
    public void onOrderUpdated(String symbol, String orderId, String exchange, boolean isBuy, String duration, double limitPrice, double stopPrice, boolean isStop, long timestamp, int size, int filled, double averagePrice, String status, String statusMessage) {
        // TA status words are lower-cased and mapped to OrderStatus names, so "Open" becomes
        // WORKING; an unmatched word passes through unchanged to valueOfLoose.
        switch (status.toLowerCase()) {
            case "unsent":
                status = OrderStatus.REJECTED.toString();
                break;
            case "open":
                status = OrderStatus.WORKING.toString();
                break;
            case "filled":
                status = OrderStatus.FILLED.toString();
                break;
            case "canceled":
            case "manualcancel":
            case "exchangecanceled":
            case "unfilled":
                status = OrderStatus.CANCELLED.toString();
                break;
            case "orderinprogress":
                status = OrderStatus.PENDING_SUBMIT.toString();
                break;
            case "canceinprogress":
                status = OrderStatus.PENDING_CANCEL.toString();
                break;
        }
        OrderStatus orderStatus = OrderStatus.valueOfLoose(status);
        // A status that maps to no OrderStatus counts as inactive, as do the final states
        // cancelled, rejected and filled.
        boolean activeStatus = orderStatus != null &&
                orderStatus != OrderStatus.CANCELLED &&
                orderStatus != OrderStatus.REJECTED &&
                orderStatus != OrderStatus.FILLED;
        
        synchronized (activeOrderIds) {
            if (activeStatus) {
                activeOrderIds.add(orderId);
            } else {
                activeOrderIds.remove(orderId);
            }
        }

        // The base class receives the mapped status string, not the TA word.
        super.onOrderUpdated(symbol, orderId, exchange, isBuy, duration, limitPrice, stopPrice, isStop, timestamp, size, filled, averagePrice, status, statusMessage);
    }

    @Override
    public String getSource() {
        return "TA";
    }

    public void add_listener(ITaProvider ta) {

    }

    @Override
    public String formatPrice(String symbol, double price) {
        return taProvider.format_price(symbol, price);
    }

    @Override
    public void on_warn(String msg, boolean alert) {
        // After this install-error prefix is stripped, the error code decides the outcome; every
        // path in this branch returns without calling super.on_warn.
        if (alert && msg.startsWith("Make sure TA API is installed properly before launching BookMap.\nOriginal error:\n")) {
            msg = msg.substring("Make sure TA API is installed properly before launching BookMap.\nOriginal error:\n".length());
            boolean showMessage;
            // A rejected login is reported as wrong credentials with no message.
            if (msg.contains("errLogonFailureYesIDInvalid")) {
                for(Layer1ApiAdminListener adminListener : adminListeners) {
                    adminListener.onLoginFailed(LoginFailedReason.WRONG_CREDENTIALS, null);
                }

                return;
            }

            showMessage = true;
            // A gatekeeper failure reports nothing to listeners and connects again with the stored
            // login data.
            if (msg.contains("errGateKeeperURL")) {
                msg = msg + "\nNo internet connection?";
                showMessage = false;
                taProvider.Connect(loginData.user, loginData.password, loginData.isDemo, CedroConfig.connectOption);
            } else if (msg.contains("errInvalidMACAddr")) {
                msg = msg + "\nAre you trying to login from a new device?\nCheck your email - probably you need to confirm the login.";
            }

            if (showMessage) {
                for(Layer1ApiAdminListener adminListener : adminListeners) {
                    adminListener.onLoginFailed(LoginFailedReason.UNKNOWN, msg);
                }
            }

            return;
        } else if (alert && msg.startsWith("BookMap encountered an error and needs to terminate.")) {
            for(Layer1ApiAdminListener adminListener : adminListeners) {
                adminListener.onLoginFailed(LoginFailedReason.FATAL, null);
            }

            return;
        } else if ("TransAct API logged on successfully.".equals(msg)) {
            // On a reconnect the lost flags are cleared and unconfirmed orders cancelled, then
            // subscribed symbols are resolved again on a separate thread, which marks their books
            // for reset in OnInstumentResolutionCompleted.
            if (reconnecting) {
                orderConnectionLost = false;
                priceConnectionLost = false;
                cancelUnconfirmedOrders();
                updateConnectionStatus();
                reconnecting = false;
                cancelUnconfirmedOrders();
                // resolve the subscribed instruments again
                new Thread(() -> {
                    for (String symbol : subscriptions.keySet()) {
                        taProvider.TryToResolveInstrumentByName(new InstrumentResolutionRequest(symbol));
                    }
                }).start();
            } else {
                // First logon is reported as a normal login success.
                for(Layer1ApiAdminListener adminListener : adminListeners) {
                    adminListener.onLoginSuccessful();
                }
            }
        } else if ("Order API connection lost".equals(msg)) {
            for(Layer1ApiAdminListener adminListener : adminListeners) {
                adminListener.onSystemTextMessage(msg, SystemTextMessageType.UNCLASSIFIED);
            }

            orderConnectionLost = true;
            updateConnectionStatus();
            // Clearing the set blocks modifications until orders are reported active again, and
            // lets cancelUnconfirmedOrders cancel any that are not.
            synchronized (activeOrderIds) {
                activeOrderIds.clear();
            }
        } else if ("Order API reconnected".equals(msg)) {
            for(Layer1ApiAdminListener adminListener : adminListeners) {
                adminListener.onSystemTextMessage(msg, SystemTextMessageType.UNCLASSIFIED);
            }

            orderConnectionLost = false;
            updateConnectionStatus();
        } else if ("Price API connection lost".equals(msg)) {
            for(Layer1ApiAdminListener adminListener : adminListeners) {
                adminListener.onSystemTextMessage(msg, SystemTextMessageType.UNCLASSIFIED);
            }

            priceConnectionLost = true;
            updateConnectionStatus();
        } else if ("Price API reconnected".equals(msg)) {
            for(Layer1ApiAdminListener adminListener : adminListeners) {
                adminListener.onSystemTextMessage(msg, SystemTextMessageType.UNCLASSIFIED);
            }

            priceConnectionLost = false;
            updateConnectionStatus();
        } else if ("Finished reporting order statuses".equals(msg)) {
            // Known orders that were not reported active again are now published as cancelled.
            cancelUnconfirmedOrders();
        } else if ("TransAct API connection lost, trying to restore".equals(msg)) {
            super.on_warn(msg, true);
            orderConnectionLost = true;
            priceConnectionLost = true;
            // Marks both connections lost and sets reconnecting, so the next logon message
            // restores rather than logs in.
            reconnecting = true;
            updateConnectionStatus();
            synchronized (activeOrderIds) {
                activeOrderIds.clear();
            }
        }

        // Branches that did not return also pass the message to the base handler.
        super.on_warn(msg, alert);
    }

    /**
     * Reports lost when either connection is down and restored only when both are back; for
     * example, price lost then order lost notifies once, and price back alone notifies nothing.
     */
    private void updateConnectionStatus() {
        boolean connectionLost = priceConnectionLost || orderConnectionLost;
        if (connectionLost != notifiedConnectionLost) {
            notifiedConnectionLost = connectionLost;
            for(Layer1ApiAdminListener adminListener : adminListeners) {
                if (connectionLost) {
                    // Every loss is reported with the no-internet reason.
                    adminListener.onConnectionLost(DisconnectionReason.NO_INTERNET, null);
                } else {
                    adminListener.onConnectionRestored();
                }
            }
        }
    }

    /**
     * Walks the base class's known order builders and publishes CANCELLED for each order id not in
     * the active set, holding the set's lock throughout.
     */
    private void cancelUnconfirmedOrders() {
        synchronized (activeOrderIds) {
            for (Map.Entry<?, ?> entry : subscriptionsOrderBuilders.entrySet()) {
                String orderId = (String) entry.getKey();
                OrderInfoBuilder builder = (OrderInfoBuilder) entry.getValue();
                if (!activeOrderIds.contains(orderId)) {
                    builder.setStatus(OrderStatus.CANCELLED);
                    super.publishOrderInfo(builder.build());
                }
            }
        }
    }

    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        // Advertises DAY and GTC durations and symbol-only subscriptions, matching toTaDuration
        // and subscribe.
        Layer1ApiProviderSupportedFeaturesBuilder builder = new Layer1ApiProviderSupportedFeaturesBuilder();
        builder.setTrading(true);
        builder.setSupportedOrderDurations(Arrays.asList(OrderDuration.DAY, OrderDuration.GTC));
        builder.setSupportedStopOrders(Arrays.asList(OrderType.MKT, OrderType.LMT));
        builder.setExchangeUsedForSubscription(false);
        builder.setTypeUsedForSubscription(false);
        return builder.build();
    }
}

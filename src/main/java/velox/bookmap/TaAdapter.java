/*
 * Adapts the TA provider to the Layer1 API on top of ProviderBridgeBase, receiving its callbacks
 * as the ITaListener. Warning text drives connection health: separate price and order flags feed
 * updateConnectionState, which tells admin listeners only when the combined state flips. Ids of
 * orders reported active are kept in activeOrderIds, which gates updateOrder and decides which
 * known orders cancelUnconfirmedOrders publishes as cancelled after a reconnect. A
 * FlaggedOrderBook per alias remembers depth, so when an instrument is resolved again after a
 * restore, levels missing from the next bid and ask updates are zeroed.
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

public class TaAdapter extends ProviderBridgeBase implements ITaListener {

    private final ITaProvider taProvider;
    /**
     * Last combined connection state reported to admin listeners; updateConnectionState compares
     * it with the two flags below.
     */
    private boolean connectionLost = false;
    private boolean priceConnectionLost = false;
    private boolean orderConnectionLost = false;
    /**
     * Credentials from the last login, reused by reconnect; null until login runs.
     */
    private UserPasswordDemoLoginData loginData;
    /**
     * Set when the TransAct connection drops; the next successful logon then runs the restore
     * steps instead of reporting a fresh login, and clears it.
     */
    private boolean restoringConnection = false;
    /**
     * Ids of orders whose last reported status was active; every access locks on the set itself.
     */
    private final HashSet<String> activeOrderIds = new HashSet<>();
    /**
     * Depth per resolved alias; an entry is added on the first successful resolution and removed
     * on unsubscribe.
     */
    private final ConcurrentHashMap<String, FlaggedOrderBook> depthBooks = new ConcurrentHashMap<>();

    public TaAdapter() {
        ClrLoader.loadClr();
        RawDataRecorder.enableRawDataRecording();
        taProvider = ProvidersFactory.CreateTaProvider(this);
        setProvider(taProvider);
    }

    @Override
    public void subscribe(SubscribeInfo subscribeInformation) {
        super.subscribe(new SubscribeInfo(subscribeInformation.symbol, null, null));
    }

    /**
     * On success only the first resolution of an alias since its book was created reaches the base
     * class; a later one keeps the old book and sets both flags so on_depth_incr clears stale
     * levels on each side. Failures always go to the base class.
     */
    @Override
    public void OnInstumentResolutionCompleted(InstrumentResolutionResponse response) {
        String instrumentAlias = response.getResolvedSymbolName();
        if (response.isSuccessfull()) {
            FlaggedOrderBook existingBook = depthBooks.putIfAbsent(instrumentAlias, new FlaggedOrderBook());
            FlaggedOrderBook orderBook = depthBooks.get(instrumentAlias);
            if (existingBook != null) {
                orderBook.subscribed = true;
                orderBook.snapshotSent = true;
            } else {
                super.OnInstumentResolutionCompleted(response);
            }
        } else {
            super.OnInstumentResolutionCompleted(response);
        }
    }

    /**
     * The first update on a side after its flag is set acts as a fresh snapshot: old prices on
     * that side are collected and cleared, the flag reset (snapshotSent for bids, subscribed for
     * asks), and size 0 sent for each old price absent here. Example: old bids 100, 101, 102 and
     * an update for 101 and 103 send zeros for 102 and 100.
     */
    @Override
    public void on_depth_incr(String alias, boolean isBid, int[] prices, int[] sizes) {
        FlaggedOrderBook depthBook = depthBooks.get(alias);
        if (depthBook != null && ((depthBook.snapshotSent && isBid) || (depthBook.subscribed && !isBid))) {
            List<Integer> askPricesToRemove = new ArrayList<>();
            askPricesToRemove.addAll(isBid ? depthBook.getBidMap().keySet() : depthBook.getAskMap().keySet());
            Collections.reverse(askPricesToRemove);
            if (isBid) {
                depthBook.snapshotSent = false;
                depthBook.getBidMap().clear();
            } else {
                depthBook.subscribed = false;
                depthBook.getAskMap().clear();
            }
            for (Layer1ApiDataListener listener : dataListeners) {
                for (int priceToRemove : askPricesToRemove) {
                    if (IntStream.of(prices).noneMatch(p -> p == priceToRemove)) {
                        listener.onDepth(alias, isBid, priceToRemove, 0);
                    }
                }
            }
        }
        // Every update is mirrored into the book so a later re-resolution has levels to clear;
        // sizes must be at least as long as prices.
        if (depthBook != null) {
            for (int i = 0; i < prices.length; i++) {
                depthBook.onUpdate(isBid, prices[i], sizes[i]);
            }
        }
        // The base class gets the update unchanged, after any zeroing above.
        super.on_depth_incr(alias, isBid, prices, sizes);
    }

    /**
     * Removing the book after the base unsubscribe makes a later resolution of the same alias
     * count as new, so it reaches the base class again.
     */
    @Override
    public void unsubscribe(String symbol) {
        super.unsubscribe(symbol);
        depthBooks.remove(symbol);
    }

    /**
     * Keeps the credentials so reconnect can repeat the same Connect call with
     * AppConfig.taConnectOption.
     */
    @Override
    public void login(LoginData loginData) {
        this.loginData = (UserPasswordDemoLoginData) loginData;
        taProvider.Connect(this.loginData.user, this.loginData.password, this.loginData.isDemo, AppConfig.taConnectOption);
    }

    @Override
    protected String makeInstrumentKey(String symbol, String exchange, String type) {
        return symbol;
    }

    @Override
    protected boolean isPriceValid(double price, int priceIncrement) {
        return true;
    }

    /**
     * Only GTC and DAY, the durations in getSupportedFeatures, go to the base conversion; any
     * other throws a RuntimeException.
     */
    @Override
    protected String durationToString(OrderDuration duration) {
        if (duration == OrderDuration.GTC || duration == OrderDuration.DAY) {
            return super.durationToString(duration);
        } else {
            throw new RuntimeException(duration + " not supported");
        }
    }

    /**
     * Modifications reach the base class only for ids in activeOrderIds; updates for inactive or
     * unknown orders, and for every order while the set is cleared after a connection loss, are
     * dropped.
     */
    @Override
    public void updateOrder(OrderUpdateParameters orderUpdateParameters) {
        final String orderId = orderUpdateParameters.orderId;
        synchronized (activeOrderIds) {
            if (activeOrderIds.contains(orderId)) {
                super.updateOrder(orderUpdateParameters);
            }
        }
    }

    /**
     * Maps the lower-cased text of the account argument onto an OrderStatus name, e.g.
     * "ManualCancel" to CANCELLED; text matching no case passes through unchanged for valueOfLoose
     * to parse. The resulting status replaces the account argument sent to the base class.
     */
    @Override
    public void onOrderUpdated(String alias, String orderId, String comment, boolean isBuy, String orderType, double limitPrice, double stopPrice, boolean reduceOnly, long timestamp, int quantity, int filledQuantity, double ocoParentOrderId, String account, String nativeStatus) {
        String status = account;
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

        OrderStatus statusEnum = OrderStatus.valueOfLoose(status);
        // A null parse counts as inactive along with CANCELLED, REJECTED and FILLED; any other
        // status puts the id in activeOrderIds so updateOrder accepts it.
        boolean activeOrder = !(statusEnum == null || statusEnum == OrderStatus.CANCELLED || statusEnum == OrderStatus.REJECTED || statusEnum == OrderStatus.FILLED);
        synchronized (activeOrderIds) {
            if (activeOrder) {
                activeOrderIds.add(orderId);
            } else {
                activeOrderIds.remove(orderId);
            }
        }

        super.onOrderUpdated(alias, orderId, comment, isBuy, orderType, limitPrice, stopPrice, reduceOnly, timestamp, quantity, filledQuantity, ocoParentOrderId, status, nativeStatus);
    }

    @Override
    public String getSource() {
        return "TA";
    }

    public void add_listener(ITaProvider ls) {
    }

    @Override
    public String formatPrice(String alias, double price) {
        // Price text comes from the provider for the given alias.
        return taProvider.format_price(alias, price);
    }

    /**
     * Error messages with the install-check prefix are login failures: the text after the prefix
     * picks wrong credentials, a reconnect, or an unknown failure with a hint appended. Any other
     * message, error or not, drives the connection state below and then reaches the base class.
     */
    @Override
    public void on_warn(String message, boolean error) {
        boolean notifyOnLoginFailed = true;
        if (error && message.startsWith("Make sure TA API is installed properly before launching BookMap.\nOriginal error:\n")) {
            String originalErrorMessage = message.substring(
                    "Make sure TA API is installed properly before launching BookMap.\nOriginal error:\n".length());
            if (originalErrorMessage.contains("errLogonFailureYesIDInvalid")) {
                for (Layer1ApiAdminListener listener : adminListeners) {
                    listener.onLoginFailed(LoginFailedReason.WRONG_CREDENTIALS, null);
                }
            } else {
                String fullErrorMessage = originalErrorMessage;
                if (originalErrorMessage.contains("errGateKeeperURL")) {
                    fullErrorMessage += "\nNo internet connection?";
                    // No login failure is reported on this path; reconnect repeats Connect with
                    // the stored credentials.
                    reconnect();
                    notifyOnLoginFailed = false;
                } else if (originalErrorMessage.contains("errInvalidMACAddr")) {
                    fullErrorMessage += "\nAre you trying to login from a new device?\nCheck your email - probably you need to confirm the login.";
                }
                if (notifyOnLoginFailed) {
                    for (Layer1ApiAdminListener listener : adminListeners) {
                        listener.onLoginFailed(LoginFailedReason.UNKNOWN, fullErrorMessage);
                    }
                }
            }
        } else if (error && message.startsWith("BookMap encountered an error and needs to terminate.")) {
            for (Layer1ApiAdminListener listener : adminListeners) {
                listener.onLoginFailed(LoginFailedReason.FATAL, null);
            }
        } else {
            if ("TransAct API logged on successfully.".equals(message)) {
                // After a restore both lost flags are cleared, so updateConnectionState reports
                // the connection restored, and orders not reported active since the loss are
                // published as cancelled.
                if (restoringConnection) {
                    orderConnectionLost = false;
                    priceConnectionLost = false;
                    cancelUnconfirmedOrders();
                    updateConnectionState();
                    restoringConnection = false;
                    cancelUnconfirmedOrders();
                    // Each key of the base class's instruments map is resolved again on a separate
                    // thread; where a book still exists for the resolved alias,
                    // OnInstumentResolutionCompleted flags it for stale-level clearing.
                    new Thread(() -> {
                        for (String symbol : instruments.keySet()) {
                            taProvider.TryToResolveInstrumentByName(new InstrumentResolutionRequest(symbol));
                        }
                    }).start();
                } else {
                    for (Layer1ApiAdminListener listener : adminListeners) {
                        listener.onLoginSuccessful();
                    }
                }
            } else if ("Order API connection lost".equals(message)) {
                for (Layer1ApiAdminListener listener : adminListeners) {
                    listener.onSystemTextMessage(message, SystemTextMessageType.UNCLASSIFIED);
                }
                orderConnectionLost = true;
                updateConnectionState();
                // With the set cleared, updateOrder drops every modification until fresh order
                // reports add ids back, and the next cancelUnconfirmedOrders treats each
                // unreported order as cancelled.
                synchronized (activeOrderIds) {
                    activeOrderIds.clear();
                }
            } else if ("Order API reconnected".equals(message)) {
                for (Layer1ApiAdminListener listener : adminListeners) {
                    listener.onSystemTextMessage(message, SystemTextMessageType.UNCLASSIFIED);
                }
                orderConnectionLost = false;
                updateConnectionState();
            } else if ("Price API connection lost".equals(message)) {
                for (Layer1ApiAdminListener listener : adminListeners) {
                    listener.onSystemTextMessage(message, SystemTextMessageType.UNCLASSIFIED);
                }
                priceConnectionLost = true;
                updateConnectionState();
            } else if ("Price API reconnected".equals(message)) {
                for (Layer1ApiAdminListener listener : adminListeners) {
                    listener.onSystemTextMessage(message, SystemTextMessageType.UNCLASSIFIED);
                }
                priceConnectionLost = false;
                updateConnectionState();
            } else if ("Finished reporting order statuses".equals(message)) {
                // Once the provider has re-reported order statuses, each known order not confirmed
                // active is published as cancelled.
                cancelUnconfirmedOrders();
            } else if ("TransAct API connection lost, trying to restore".equals(message)) {
                super.on_warn(message, true);
                // Both sides count as lost, and restoringConnection makes the next successful
                // logon run the restore path instead of onLoginSuccessful.
                orderConnectionLost = true;
                priceConnectionLost = true;
                restoringConnection = true;
                updateConnectionState();
                synchronized (activeOrderIds) {
                    activeOrderIds.clear();
                }
            }
            // Every message reaching this branch, matched above or not, also gets the base class
            // handling.
            super.on_warn(message, error);
        }
    }

    /**
     * Needs a prior login, since loginData is null until then.
     */
    private void reconnect() {
        taProvider.Connect(loginData.user, loginData.password, loginData.isDemo, AppConfig.taConnectOption);
    }

    /**
     * Notifies only when the combined state changes. Example: price lost sends onConnectionLost;
     * order lost next sends nothing; price back leaves order lost, so nothing; order back sends
     * onConnectionRestored.
     */
    private void updateConnectionState() {
        boolean currentlyConnectionLost = priceConnectionLost || orderConnectionLost;

        if (currentlyConnectionLost != connectionLost) {
            connectionLost = currentlyConnectionLost;

            for (Layer1ApiAdminListener listener : adminListeners) {
                if (currentlyConnectionLost) {
                    listener.onConnectionLost(DisconnectionReason.NO_INTERNET, null);
                } else {
                    listener.onConnectionRestored();
                }
            }
        }
    }

    /**
     * Walks the base class order builders under the activeOrderIds lock and publishes each order
     * whose id is not in the set with status CANCELLED.
     */
    private void cancelUnconfirmedOrders() {
        synchronized (activeOrderIds) {
            for (Map.Entry<String, OrderInfoBuilder> entry : orderBuilders.entrySet()) {
                String orderId = entry.getKey();
                OrderInfoBuilder builder = entry.getValue();
                if (!activeOrderIds.contains(orderId)) {
                    builder.setStatus(OrderStatus.CANCELLED);
                    super.publishOrderUpdate(builder.build());
                }
            }
        }
    }

    /**
     * Declares trading with DAY and GTC only and says neither exchange nor type is used for
     * subscription, matching makeInstrumentKey.
     */
    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        Layer1ApiProviderSupportedFeaturesBuilder builder = new Layer1ApiProviderSupportedFeaturesBuilder();
        builder.setTrading(true);

        builder.setSupportedOrderDurations(Arrays.asList(new OrderDuration[] { OrderDuration.DAY, OrderDuration.GTC }));

        builder.setSupportedStopOrders(Arrays.asList(new OrderType[] { OrderType.MKT, OrderType.LMT }));
        builder.setExchangeUsedForSubscription(false);
        builder.setTypeUsedForSubscription(false);
        return builder.build();
    }

}

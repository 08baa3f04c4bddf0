/*
 * Adapts the S5 provider to the Layer1 API on top of ProviderBridgeBase and receives the
 * provider's callbacks as its IS5Listener. The constructor hands this adapter to the factory, so
 * warnings, instrument resolutions, order updates, historical trades and bars come back into the
 * methods here. Those methods reshape the data and pass it to the base class or straight to the
 * admin listeners. Instrument resolution fills a symbol-to-alias map that later subscribe calls
 * read. Warning text doubles as the login channel: on_warn matches known messages and turns them
 * into login results or system messages.
 */
package velox.bookmap;

import bookmap.adapter.IAccount;
import bookmap.adapter.InstrumentResolutionResponse;
import bookmap.adapter.ProvidersFactory;
import bookmap.adapter.Trade;
import bookmap.adapter.s5.IS5Listener;
import bookmap.adapter.s5.IS5Provider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.common.Log;
import velox.api.layer1.common.NanoClock;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeaturesBuilder;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.LoginFailedReason;
import velox.api.layer1.data.OrderDuration;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.data.SystemTextMessageType;
import velox.api.layer1.data.UserPasswordDemoLoginData;

public class S5Adapter extends ProviderBridgeBase implements IS5Listener {

    private final IS5Provider s5Provider;
    /**
     * Maps a proposed symbol name to the instrument alias from a successful resolution; written in
     * OnInstumentResolutionCompleted, read by subscribe, and a repeated name overwrites the
     * earlier alias.
     */
    private final HashMap<String, String> symbolAliases = new HashMap<>();
    /**
     * NanoClock time of the last subscription-limit message sent to admin listeners; starting at 0
     * lets the first such message through.
     */
    private long lastLimitWarningNanos = 0;

    public S5Adapter() {
        ClrLoader.loadClr();
        RawDataRecorder.enableRawDataRecording();
        // The factory gets this adapter as its listener, so provider callbacks land in this class,
        // and the provider is then installed in the base class.
        s5Provider = ProvidersFactory.CreateS5Provider(this);
        setProvider(s5Provider);
    }

    /**
     * Swaps a previously resolved symbol for its alias, e.g. if resolving "ES" gave alias "ESZ",
     * subscribing to "ES" subscribes "ESZ"; unknown symbols pass unchanged, and exchange and type
     * are dropped as null.
     */
    @Override
    public void subscribe(SubscribeInfo subscribeInformation) {
        String symbol = subscribeInformation.symbol;
        symbol = symbolAliases.getOrDefault(symbol, symbol);
        super.subscribe(new SubscribeInfo(symbol, null, null));
    }

    /**
     * Accepts only DAY, FOK, GTC and IOC, the four durations listed in getSupportedFeatures,
     * returning the enum name; any other duration throws a RuntimeException.
     */
    @Override
    protected String durationToString(OrderDuration duration) {
        String value = duration.name();
        if ("DAY".equals(value) || "FOK".equals(value) || "GTC".equals(value) || "IOC".equals(value)) {
            return value;
        } else {
            throw new RuntimeException(value + " not supported");
        }
    }

    @Override
    public void login(LoginData loginData) {
        UserPasswordDemoLoginData userPasswordDemoLoginData = (UserPasswordDemoLoginData) loginData;
        // An empty user name is replaced by a single space before connecting; the cast above
        // throws ClassCastException for any LoginData that is not UserPasswordDemoLoginData.
        s5Provider.Connect(userPasswordDemoLoginData.user.isEmpty() ? " " : userPasswordDemoLoginData.user,
                userPasswordDemoLoginData.password, userPasswordDemoLoginData.isDemo);
    }

    /**
     * Every warning is logged, then its text decides the outcome: login failures, login success,
     * throttled subscription-limit notices and risk violations go to admin listeners, everything
     * else to the base class.
     */
    @Override
    public void on_warn(String message, boolean error) {
        Log.warn(message);
        // Both the logon-failure prefix and the connect-failure text lead to onLoginFailed; the
        // contains checks below are tried in order, so a message with several keywords gets the
        // first matching reason.
        if (message.startsWith("Logon failed with reason code")
                || message.startsWith("S5 API system error: Connect to OEC Server failed. Please check your internet connection.")) {
            if (message.contains("InvalidUserOrPassword")) {
                for (Layer1ApiAdminListener listener: adminListeners) {
                    listener.onLoginFailed(LoginFailedReason.WRONG_CREDENTIALS, null);
                }
            } else if (message.contains("DataError")) {
                for (Layer1ApiAdminListener listener: adminListeners) {
                    listener.onLoginFailed(LoginFailedReason.REENTER_CREDENTIALS, "Connection lost");
                }
            } else if (message.contains("Please check your internet connection.")) {
                for (Layer1ApiAdminListener listener: adminListeners) {
                    listener.onLoginFailed(LoginFailedReason.NO_INTERNET_CONNECTION, null);
                }
            } else if (message.contains("UserAlreadyConnected")) {
                for (Layer1ApiAdminListener listener: adminListeners) {
                    listener.onLoginFailed(LoginFailedReason.UNKNOWN, "UserAlreadyConnected");
                }
            } else if (message.contains("Disabled")) {
                for (Layer1ApiAdminListener listener: adminListeners) {
                    listener.onLoginFailed(LoginFailedReason.UNKNOWN, "Disabled or accounts list is empty");
                }
            } else {
                for (Layer1ApiAdminListener listener: adminListeners) {
                    listener.onLoginFailed(LoginFailedReason.UNKNOWN, null);
                }
            }
        } else if( "Logon/failover completed: API connected successfully.".equals(message)){
            for (Layer1ApiAdminListener listener: adminListeners) {
                listener.onLoginSuccessful();
            }
        }else if (message.startsWith("S5 API system error: Your subscription limit")
                && lastLimitWarningNanos + 1_000_000_000 < NanoClock.currentTimeNanos()) {
            // at most one subscription limit notification per second
            lastLimitWarningNanos = NanoClock.currentTimeNanos();
            // Example: a limit message at 5.0 s is sent; one at 5.4 s fails the time test above
            // and falls through to the later branches, ending in super.on_warn; one at 6.1 s is
            // sent again.
            for (Layer1ApiAdminListener listener: adminListeners) {
                listener.onSystemTextMessage(message, SystemTextMessageType.SUBSCRIPTION_LIMIT);
            }
        }else if (message.startsWith("S5 API system error: Risk violation:")) {
            for (Layer1ApiAdminListener listener: adminListeners) {
                listener.onSystemTextMessage(message, SystemTextMessageType.ORDER_FAILURE);
            }
        } else {
            // Reached by warnings matching no branch above, including limit messages held back by
            // the one-second test.
            super.on_warn(message, error);
        }
    }

    public void AccountSelected(IAccount account) {
    }

    /**
     * Records the proposed-name-to-alias pair only on success, then lets the base class handle
     * every response, successful or not.
     */
    @Override
    public void OnInstumentResolutionCompleted(
            InstrumentResolutionResponse ResolutionResponse) {
        if (ResolutionResponse.isSuccessfull()) {
            symbolAliases.put(ResolutionResponse.getProposedSymbolName(), ResolutionResponse.getInstrumentAlias());
        }
        super.OnInstumentResolutionCompleted(ResolutionResponse);
    }

    public void add_listener(IS5Provider ls) {
    }

    /**
     * Keys instruments by symbol alone, ignoring exchange and type, in line with the feature flags
     * saying neither is used for subscription.
     */
    @Override
    protected String makeInstrumentKey(String symbol, String exchange, String type) {
        return symbol;
    }

    /**
     * Any price whose magnitude exceeds 1e-6 is valid, so zero and near-zero prices such as
     * 0.0000005 are rejected; priceIncrement is not used.
     */
    @Override
    protected boolean isPriceValid(double price, int priceIncrement) {
        return Math.abs(price) > 0.000001;
    }

    /**
     * Drops bracket child orders, recognised by a comment starting "Sub order for ", and reports
     * trailing stop types as STOP or STOPLIMIT; the type match ignores case and needs a non-null
     * orderType.
     */
    @Override
    public void onOrderUpdated(String alias, String orderId, String comment, boolean isBuy, String orderType, double limitPrice,
                               double stopPrice, boolean reduceOnly, long timestamp, int quantity, int filledQuantity, double ocoParentOrderId, String account, String nativeStatus) {

        if (comment != null && comment.startsWith("Sub order for ")) {
            Log.info("Ignoring order (bracket suborder) " + orderId + " " + alias + " " + orderType);
            return;
        }

        if ("TRAILINGSTOPLOSS".equals(orderType.toUpperCase())) {
            orderType = "STOP";
        }
        if ("TRAILINGSTOPLIMIT".equals(orderType.toUpperCase())) {
            orderType = "STOPLIMIT";
        }
        super.onOrderUpdated(alias, orderId, comment, isBuy, orderType, limitPrice, stopPrice, reduceOnly, timestamp, quantity, filledQuantity, ocoParentOrderId,
                account, nativeStatus);
    }

    @Override
    public String getSource() {
        return "S5";
    }

    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        Layer1ApiProviderSupportedFeaturesBuilder builder = new Layer1ApiProviderSupportedFeaturesBuilder();
        builder.setTrading(true);
        builder.setOco(true);
        builder.setOso(true);
        builder.setTrailingStopsAsIndependentOrders(true);
        builder.setTrailingStopsAsBracketChildren(true);
        builder.setBrackets(true);
        builder.setSupportedOrderDurations(Arrays.asList(new OrderDuration[] { OrderDuration.DAY, OrderDuration.GTC,
                OrderDuration.FOK, OrderDuration.IOC }));

        builder.setSupportedStopOrders(Arrays.asList(new OrderType[] { OrderType.MKT, OrderType.LMT }));

        builder.setConvertOrderToMkt(true);
        builder.setBalanceSupported(true);
        builder.setExchangeUsedForSubscription(false);
        builder.setTypeUsedForSubscription(false);
        return builder.build();
    }

    /**
     * Converts each trade's millisecond timestamp to nanoseconds, e.g. 1500 ms becomes
     * 1,500,000,000 ns, and sends the batch as one HistoricalDataSet to every admin listener; an
     * empty array yields an empty set.
     */
    public void OnHistoricalTrades(String alias, Trade[] trades) {
        
        HistoricalDataSet.TradeEvent[] events = new HistoricalDataSet.TradeEvent[trades.length];

        for(int i=0;i<events.length;i++){
            Trade trade = trades[i];
            events[i] = new HistoricalDataSet.TradeEvent(TimeUnit.MILLISECONDS.toNanos(trade.getTimeStamp()), trade.getPrice(), trade.getSize(), trade.getAggressor());
        }
        
        for (Layer1ApiAdminListener listener: adminListeners) {
            listener.onUserMessage(new HistoricalDataSet(alias, events));
        }
    }

    /**
     * Passes the int open, high, low and close unchanged as a BarMessage to every admin listener.
     */
    public void OnYesterdayBar(String alias, int open, int high, int low, int close) {
        for (Layer1ApiAdminListener listener: adminListeners) {
            listener.onUserMessage(new BarMessage(alias, open, high, low, close));
        }
    }

}

/*
 * Connects an S5 trading connection, created through ProvidersFactory, to the Layer1 provider API
 * by extending BaseProvider and serving as the S5 connection's IS5Listener. Platform calls such as
 * login and subscribe go down to the S5 connection. Callbacks coming back up are translated and
 * passed either to the registered admin listeners or to BaseProvider: warnings, instrument
 * resolution, order updates, historical trades and yesterday bars. The symbolAliases map is shared
 * state between these paths: successful instrument resolution fills it, and subscribe reads it.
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

public final class S5Provider extends BaseProvider
        implements IS5Listener {
    /**
     * Maps a proposed symbol name to the instrument alias returned by a successful resolution;
     * entries are added but never removed here.
     */
    private final HashMap<String, String> symbolAliases = new HashMap<>();

    /**
     * Time of the last forwarded subscription-limit warning; starting at 0 lets the first such
     * warning through.
     */
    private long lastLimitWarningNanos = 0;

    private final IS5Provider s5Provider;

    /**
     * The S5 connection is created with this object as its listener and is also stored in
     * BaseProvider's provider field, so the base class's calls reach the same connection.
     */
    public S5Provider() {

        ClrLoader.loadClr();

        // Raw-data recording is set on the factory before the connection is created, so the new
        // connection is created after the setting is in place.
        ProvidersFactory.SetRecordRawData(CedroConfig.recordRawData);
        s5Provider = ProvidersFactory.CreateS5Provider(this);

        super.provider = s5Provider;
    }

    /**
     * If the symbol matches an earlier resolved proposed name, the resolved alias is subscribed
     * instead; otherwise the symbol goes through as is. Exchange and type are passed as null,
     * which matches the features declaring neither as used for subscription.
     */
    @Override
    public void subscribe(SubscribeInfo subscribeInfo) {
        String alias = subscribeInfo.symbol;
        String name = symbolAliases.getOrDefault(alias, alias);
        super.subscribe(new SubscribeInfo(name, null, null));
    }

    /**
     * Passes DAY, FOK, GTC and IOC through by enum name, the same four durations advertised in
     * getSupportedFeatures; any other duration throws.
     */
    @Override
    protected String convertDuration(OrderDuration orderDuration) {
        String type = orderDuration.name();

        switch (type) {
        case "DAY":
        case "FOK":
        case "GTC":
        case "IOC":
            return type;
        default:
            throw new RuntimeException(type + " not supported");
        }
    }

    /**
     * Assumes the login data is UserPasswordDemoLoginData, so any other LoginData subtype fails
     * the cast. An empty user name is sent as a single space.
     */
    @Override
    public void login(final LoginData loginData) {
        UserPasswordDemoLoginData userPasswordDemoLoginData
                = (UserPasswordDemoLoginData) loginData;
        s5Provider.Connect(userPasswordDemoLoginData.user.isEmpty() ? " " : userPasswordDemoLoginData.user, userPasswordDemoLoginData.password,
                userPasswordDemoLoginData.isDemo);
    }

    /**
     * Splits S5 warnings into login results, throttled subscription-limit notices and
     * risk-violation order failures; everything else, including subscription-limit warnings that
     * come within a second of the last one, falls through to BaseProvider.
     */
    @Override
    public void on_warn(String message, boolean isError) {
        Log.warn(message);
        if (message.startsWith("Logon failed with reason code")
                || message.startsWith("S5 API system error: Connect to OEC Server failed. Please check your internet connection.")) {
            // The checks run in order and the first match wins. For example, the "Connect to OEC
            // Server failed" message contains the internet-connection phrase and therefore reports
            // NO_INTERNET_CONNECTION unless an earlier key also appears.
            if (message.contains("InvalidUserOrPassword")) {
                for (Layer1ApiAdminListener listener : adminListeners) {
                    listener.onLoginFailed(LoginFailedReason.WRONG_CREDENTIALS, null);
                }
            } else if (message.contains("DataError")) {
                for (Layer1ApiAdminListener listener : adminListeners) {
                    listener.onLoginFailed(LoginFailedReason.REENTER_CREDENTIALS, "Connection lost");
                }
            } else if (message.contains("Please check your internet connection.")) {
                for (Layer1ApiAdminListener listener : adminListeners) {
                    listener.onLoginFailed(LoginFailedReason.NO_INTERNET_CONNECTION, null);
                }
            } else if (message.contains("UserAlreadyConnected")) {
                for (Layer1ApiAdminListener listener : adminListeners) {
                    listener.onLoginFailed(LoginFailedReason.UNKNOWN, "UserAlreadyConnected");
                }
            } else if (message.contains("Disabled")) {
                for (Layer1ApiAdminListener listener : adminListeners) {
                    listener.onLoginFailed(LoginFailedReason.UNKNOWN, "Disabled or accounts list is empty");
                }
            } else {
                for (Layer1ApiAdminListener listener : adminListeners) {
                    listener.onLoginFailed(LoginFailedReason.UNKNOWN, null);
                }
            }
        } else if ("Logon/failover completed: API connected successfully.".equals(message)) {
            for (Layer1ApiAdminListener listener : adminListeners) {
                listener.onLoginSuccessful();
            }
        } else if (message.startsWith("S5 API system error: Your subscription limit")
                && lastLimitWarningNanos + 1000000000L < NanoClock.currentTimeNanos()) {
            // Subscription limit warnings are forwarded at most once per second
            lastLimitWarningNanos = NanoClock.currentTimeNanos();
            for (Layer1ApiAdminListener listener : adminListeners) {
                listener.onSystemTextMessage(message, SystemTextMessageType.SUBSCRIPTION_LIMIT);
            }
        } else if (message.startsWith("S5 API system error: Risk violation:")) {
            for (Layer1ApiAdminListener listener : adminListeners) {
                listener.onSystemTextMessage(message, SystemTextMessageType.ORDER_FAILURE);
            }
        } else {
            super.on_warn(message, isError);
        }
    }

    public void AccountSelected(IAccount iAccount) {
    }

    /**
     * The alias is recorded before the base class handles the response, so it is already in the
     * map for a subscribe that follows.
     */
    @Override
    public void OnInstumentResolutionCompleted(InstrumentResolutionResponse instrumentResolutionResponse) {

        if (instrumentResolutionResponse.isSuccessfull()) {
            symbolAliases.put(instrumentResolutionResponse.getProposedSymbolName()
                    , instrumentResolutionResponse.getInstrumentAlias());
        }

        super.OnInstumentResolutionCompleted(instrumentResolutionResponse);
    }

    public void add_listener(IS5Provider s5Provider) {

    }

    @Override
    protected String mapSymbol(String symbol, String exchange) {

        return symbol;
    }

    /**
     * Treats any price within 0.000001 of zero as invalid; for example 0.0000005 is rejected and
     * -0.5 is accepted.
     */
    @Override
    protected boolean isValidPrice(double price) {
        if (Math.abs(price) > 0.000001) return true;
        return false;
    }

    /**
     * Bracket suborders, recognised by their parent id prefix, are dropped before reaching
     * BaseProvider.
     */
    @Override
    public void onOrderUpdated(String name, String orderId, String parentOrderId, boolean isBuy, String type,
                               double limitPrice, double stopPrice, boolean isPending,
                               long timestamp, int size, int rejectionCode, double filled, String tag, String text) {
        if (parentOrderId != null && parentOrderId.startsWith("Sub order for ")) {
            Log.info("Ignoring order (bracket suborder) " + orderId + " " + name + " " + type);
            return;
        }

        // Trailing types are compared case-insensitively and passed on as plain stop types; for
        // example "TrailingStopLimit" becomes "STOPLIMIT".
        if ("TRAILINGSTOPLOSS".equals(type.toUpperCase())) {
            type = "STOP";
        }

        if ("TRAILINGSTOPLIMIT".equals(type.toUpperCase())) {
            type = "STOPLIMIT";
        }

        super.onOrderUpdated(name, orderId, parentOrderId, isBuy, type, limitPrice, stopPrice,
                isPending, timestamp, size, rejectionCode, filled, tag, text);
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
        builder.setSupportedOrderDurations(Arrays.asList(OrderDuration.DAY, OrderDuration.GTC,
                OrderDuration.FOK, OrderDuration.IOC));
        builder.setSupportedStopOrders(Arrays.asList(OrderType.MKT, OrderType.LMT));
        builder.setConvertOrderToMkt(true);
        builder.setBalanceSupported(true);
        builder.setExchangeUsedForSubscription(false);
        builder.setTypeUsedForSubscription(false);
        return builder.build();
    }

    /**
     * Trade timestamps arrive in milliseconds and are converted to nanoseconds; for example 1500
     * ms becomes 1,500,000,000 ns. The resulting HistoricalData is delivered to each admin
     * listener as a user message.
     */
    public void OnHistoricalTrades(String symbol, Trade[] trades) {
        HistoricalData.TradeEvent[] events = new HistoricalData.TradeEvent[trades.length];
        for (int i = 0; i < events.length; i++) {
            Trade trade = trades[i];
            events[i] = new HistoricalData.TradeEvent(
                    TimeUnit.MILLISECONDS.toNanos(trade.getTimeStamp()), trade.getPrice(), trade.getSize(), trade.getAggressor());
        }

        for (Layer1ApiAdminListener listener : adminListeners) {
            listener.onUserMessage(new HistoricalData(symbol, events));
        }
    }

    /**
     * Passes the previous day's bar to each admin listener as a user message; the prices stay as
     * the ints received.
     */
    public void OnYesterdayBar(String symbol, int open, int high, int low, int close) {
        for (Layer1ApiAdminListener listener : adminListeners) {
            listener.onUserMessage(new YesterdayBar(symbol, open, high, low, close));
        }
    }
}

/*
 * Adapts an external trading API to the Layer1 provider base: the constructor builds the API
 * provider with this object as its listener and hands it to the base class. Calls from the
 * platform (login, price formatting, close, durations) go out to that provider, and callbacks from
 * it (order updates, warnings) are normalised here before reaching the base class or the
 * registered admin and instrument listeners. The supported order durations declared in the feature
 * set match the strings accepted by durationToString.
 */
package velox.bookmap;

import bookmap.adapter.ProvidersFactory;
import bookmap.adapter.tt.ITtListener;
import bookmap.adapter.tt.ITtProvider;

import java.util.Arrays;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeaturesBuilder;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.LoginFailedReason;
import velox.api.layer1.data.OrderDuration;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.OrderType;
import velox.api.layer1.data.UserPasswordLoginData;

public class TtBookmapProvider extends ProviderBridgeBase implements ITtListener {

    private final ITtProvider ttProvider;
    /**
     * Cleared after the first login call, so a later login never repeats the drag-and-drop step.
     */
    private boolean firstLogin = true;

    public TtBookmapProvider() {
        // The loader and recording setup run before the provider is created from the factory,
        // which receives this object as its callback listener.
        ClrLoader.loadClr();
        RawDataRecorder.enableRawDataRecording();

        ttProvider = ProvidersFactory.CreateTtProvider(this);
        setProvider(ttProvider);
    }

    @Override
    protected String durationToString(OrderDuration duration) {
        // IOC is renamed to "OC"; every other duration uses its enum name, so IOC gives "OC" and
        // GTC gives "GTC".
        String str2 = (duration == OrderDuration.IOC) ? "OC" : duration.name();
        // Only the six durations declared in getSupportedFeatures pass; any other duration throws.
        if ( !(
                "DAY".equals(str2) ||
                "FOK".equals(str2) ||
                "GTC".equals(str2) ||
                "ATO".equals(str2) ||
                "ATC".equals(str2) ||
                "OC".equals(str2))) {
            throw new RuntimeException(str2 + " not supported");
        }
        return str2;
    }

    @Override
    public void login(LoginData loginData) {
        UserPasswordLoginData data = ((UserPasswordLoginData) loginData);
        // An empty user or password is replaced by a single space before connecting.
        ttProvider.Connect(data.user.isEmpty() ? " " : data.user, data.password.isEmpty() ? " " : data.password, false);
        if (firstLogin) {
            if(loginData instanceof TimestampedLoginData) {
                // Runs only on the first login and only for timestamped login data; the timestamp
                // is narrowed to int before it is passed on.
                dragAndDrop((int)((TimestampedLoginData)loginData).timestamp);
            }
        }
        firstLogin = false;
    }

    @Override
    public void onOrderUpdated(String contributor, String alias, String id, boolean is_buy, String ordType, double price,
            double stopPrice, boolean active, long update_time, int filled_quantity, int original_quantity,
            double average_interacted_price, String status, String reject_cause) {
        // Maps the API status to a Layer1 status name regardless of case, so "Deleted" becomes
        // CANCELLED and "None", "New", "Accept" and "ResubmitPending" all become PENDING_SUBMIT;
        // unknown statuses pass through unchanged.
        switch (status.toLowerCase()) {
            case "none":
            case "new":
            case "accept":
            case "resubmitpending":
                status = OrderStatus.PENDING_SUBMIT.toString();
                break;
            case "ok":
                status = OrderStatus.WORKING.toString();
                break;
            case "filled":
                status = OrderStatus.FILLED.toString();
                break;
            case "hold":
                status = OrderStatus.SUSPENDED.toString();
                break;
            case "expired":
                status = OrderStatus.INACTIVE.toString();
                break;
            case "deleted":
                status = OrderStatus.CANCELLED.toString();
                break;
            case "rejected":
                status = OrderStatus.REJECTED.toString();
                break;
            default:
                break;
        }
        OrderType orderType = OrderType.valueOfLoose(ordType);
        // clear the prices that do not apply to the order type
        switch (orderType) {
        case MKT:
            stopPrice = Double.NaN;
            price = Double.NaN;
            break;
        // A stop order keeps its stop price but loses the limit price, while a limit order keeps
        // only its limit price.
        case STP:
            price = Double.NaN;
            break;
        case LMT:
            stopPrice = Double.NaN;
            break;
        default:
            break;
        }
        super.onOrderUpdated(contributor, alias, id, is_buy, ordType, price, stopPrice, active, update_time,
                filled_quantity, original_quantity, average_interacted_price, status, reject_cause);
    }

    @Override
    public void on_warn(String msg, boolean is_error) {
        Log.warn(msg);

        // The error prefix is stripped before the remainder is inspected, so a message carrying
        // that prefix plus "InvalidUsernameOrPassword" reports WRONG_CREDENTIALS instead of a
        // fatal failure.
        if (is_error
                && msg.startsWith(
                        "Make sure TT API is installed properly before launching BookMap.\nOriginal error:\n")) {
            msg = msg.substring("Make sure TT API is installed properly before launching BookMap.\nOriginal error:\n"
                    .length());
            if (msg.contains("InvalidUsernameOrPassword")) {
                for (Layer1ApiAdminListener adminListener : adminListeners) {
                    adminListener.onLoginFailed(LoginFailedReason.WRONG_CREDENTIALS, null);
                }
            } else {
                for (Layer1ApiAdminListener adminListener : adminListeners) {
                    adminListener.onLoginFailed(LoginFailedReason.FATAL, msg);
                }
            }
        } else if (msg.startsWith("ManagedExceptionWhileCreatingApi")
                || msg.startsWith("NativeExceptionWhileCreatingApi")) {
            for (Layer1ApiAdminListener adminListener : adminListeners) {
                adminListener.onLoginFailed(LoginFailedReason.FATAL, "Can't connect to TT API.");
            }
        } else if (is_error && msg.startsWith("BookMap encountered an error and needs to terminate.")) {
            for (Layer1ApiAdminListener adminListener : adminListeners) {
                adminListener.onLoginFailed(LoginFailedReason.FATAL, null);
            }
        } else if (msg.endsWith("TT API logged in")) {
            for (Layer1ApiAdminListener adminListener : adminListeners) {
                adminListener.onLoginSuccessful();
            }
            super.on_warn(msg, is_error);
        } else {
            super.on_warn(msg, is_error);
        }
    }

    @Override
    protected String makeInstrumentKey(String alias, String exchange, String type) {
        // The type argument is ignored, so exchange "X" with alias "Y" gives the key "X Y".
        return exchange + " " + alias;
    }

    @Override
    protected boolean isPriceValid(double value, int log10count) {
        // Accepts every price regardless of its value or precision.
        return true;
    }

    @Override
    public String getSource() {
        return "TT";
    }

    public void add_listener(ITtProvider listener) {
    }

    public void dragAndDrop(int time) {
        ttProvider.drag_and_drop(time);
    }

    /**
     * The settings argument is not forwarded; each instrument listener gets the alias, plugin id
     * and full name.
     */
    public void instrumentAlreadySubscribed(String alias, String pluginId, String fullName, String settings) {
        for (Layer1ApiInstrumentListener listener : instrumentListeners) {
            listener.onInstrumentAlreadySubscribed(alias, pluginId, fullName);
        }
    }

    @Override
    public String formatPrice(String alias, double price) {
        // Price text comes from the API provider, not from local formatting.
        return ttProvider.format_price(alias, price);
    }

    @Override
    public void close() {
        // The base class is closed before the API provider is shut down.
        super.close();
        ttProvider.shut_down();
    }

    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        Layer1ApiProviderSupportedFeaturesBuilder builder = new Layer1ApiProviderSupportedFeaturesBuilder();
        builder.setTrading(true);
        builder.setSupportedOrderDurations(
                Arrays.asList(new OrderDuration[] {
                        OrderDuration.DAY,
                        OrderDuration.GTC,
                        OrderDuration.FOK,
                        OrderDuration.ATO,
                        OrderDuration.ATC,
                        OrderDuration.IOC,
                }));
        // Stop orders are declared only for the market and limit types.
        builder.setSupportedStopOrders(
                Arrays.asList(new OrderType[] { OrderType.MKT, OrderType.LMT }));
        builder.setExchangeUsedForSubscription(true);
        builder.setTypeUsedForSubscription(true);
        return builder.build();
    }
}

/*
 * Combines several sub-providers, at most one per ProviderType, behind one Layer1 provider.
 * Outgoing calls such as subscribe, unsubscribe, formatPrice, sendOrder and updateOrder carry a
 * Bookmap alias. That alias is decoded through aliasKeys into a provider type and the
 * sub-provider's own alias, and the call then goes to the matching entry of providersByType.
 * Incoming events from every sub-provider pass through adminLayer and defaultProvider into this
 * class's listener methods, where each alias becomes "providerAlias@programmaticName" using
 * sourceProviderType. That field is set only by a ProviderSelectorMessage arriving before the
 * event. Sub-providers are created, wrapped and closed through login with ProviderLoginData, and
 * the lock object keeps those changes apart from routing.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.Layer1ApiAdminProvider;
import velox.api.layer1.Layer1ApiBasicListenable;
import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.Layer1ApiListener;
import velox.api.layer1.Layer1ApiMboDataListener;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.Layer1ApiTradingListener;
import velox.api.layer1.common.ListenableHelper;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.AbstractSimpleOrderSendParametersBuilder;
import velox.api.layer1.data.BalanceInfo;
import velox.api.layer1.data.DisconnectionReason;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.InstrumentInfoCrypto;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.LoginFailedReason;
import velox.api.layer1.data.MarketMode;
import velox.api.layer1.data.OcoOrderSendParameters;
import velox.api.layer1.data.OrderInfo;
import velox.api.layer1.data.OrderInfoBuilder;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderStatus;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.OsoOrderSendParameters;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.SimpleOrderSendParameters;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.data.SubscribeInfoCrypto;
import velox.api.layer1.data.SystemTextMessageType;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.messages.DxFeedBboEvent;
import velox.api.layer1.messages.Layer1ApiRequestCurrentTimeEvents;
import velox.api.layer1.providers.data.ProviderSelectorMessage;

/**
 * Acts as the provider downstream code calls and as the listener of defaultProvider. Re-aliased
 * events go out to the listener lists inherited from Layer1ApiBasicListenable.
 */
public class MultiplatformProvider extends Layer1ApiBasicListenable implements Layer1ApiListener, Layer1ApiProvider {

    // Login data carrying a plain string, passed on as the provider name.
    public static class TextLoginData implements LoginData {
        public final String value;

        public TextLoginData(String value) {
            this.value = value;
        }

        /**
         * With no argument the value is the empty string, which login then passes to the factory
         * as the provider name.
         */
        public TextLoginData() {
            this("");
        }
    }

    // Requests sent via sendUserMessage and run on the sub-provider they
    // target.

    public static class AliasFunctionRequest {
        /**
         * A Bookmap alias, with its provider suffix, that sendUserMessage resolves through
         * aliasKeys to pick the sub-provider handed to function.
         */
        public final String alias;
        /**
         * Receives the chosen sub-provider; whatever it returns becomes the result of
         * sendUserMessage.
         */
        public final Function<Layer1ApiProvider, Object> function;

        public AliasFunctionRequest(String alias, Function<Layer1ApiProvider, Object> function) {
            this.alias = alias;
            this.function = function;
        }
    }

    public static class ProviderFunctionRequest {
        /**
         * Looked up directly in providersByType, so function receives null when no provider of
         * this type is logged in.
         */
        public final ProviderType providerType;
        public final Function<Layer1ApiProvider, Object> function;

        public ProviderFunctionRequest(ProviderType providerType, Function<Layer1ApiProvider, Object> function) {
            this.providerType = providerType;
            this.function = function;
        }
    }

    public static class AliasRequest {
        /**
         * sendUserMessage answers this request with the ProviderType stored for the alias.
         */
        public final String alias;

        public AliasRequest(String alias) {
            this.alias = alias;
        }
    }

    public static class AliasFeaturesRequest extends AliasFunctionRequest {
        public AliasFeaturesRequest(String alias, Function<Layer1ApiProvider, Object> function) {
            super(alias, function);
        }

        /**
         * The default function returns null for a missing provider, so a request for a closed
         * provider type yields null instead of throwing.
         */
        public AliasFeaturesRequest(String alias) {
            this(alias, r -> {
                if (r == null) {
                    return null;
                }

                return r.getSupportedFeatures();
            });
        }
    }

    public static class ProviderFeaturesRequest extends ProviderFunctionRequest {
        /**
         * Same null handling as the alias variant, but the provider is chosen by type alone, with
         * no alias lookup.
         */
        public ProviderFeaturesRequest(ProviderType providerType) {
            super(providerType, r -> {
                if (r == null) {
                    return null;
                }

                return r.getSupportedFeatures();
            });
        }
    }

    public static class ProviderAliasRequest {
        /**
         * Answered with the Bookmap alias for this pair, and the mapping is created if it does not
         * exist yet.
         */
        public final ProviderType providerType;
        public final String alias;

        public ProviderAliasRequest(ProviderType providerType, String alias) {
            this.providerType = providerType;
            this.alias = alias;
        }
    }

    /**
     * Looks up a Bookmap alias and responds with its provider key
     */
    public static class AliasLookup {
        /**
         * Answered with the stored ProviderInstrumentKey, or null when the alias was never mapped.
         */
        public final String alias;

        public AliasLookup(String alias) {
            this.alias = alias;
        }
    }

    /**
     * There is no uniform route for these requests as they rely on underlying
     * provider
     */
    public static class TargetedRequestException extends RuntimeException {
        /**
         * Thrown by getSupportedFeatures, so callers must use AliasFeaturesRequest or
         * ProviderFeaturesRequest instead.
         */
        public TargetedRequestException() {
            super("This method is only available via targeted request (due to answer depending on underlying provider)");
        }
    }

    /**
     * Used as the value side of the bidirectional aliasKeys map. Reverse lookups build a fresh key
     * and depend on equals and hashCode comparing both fields.
     */
    public static class ProviderInstrumentKey {
        public final ProviderType providerType;
        public final String alias;

        public ProviderInstrumentKey(ProviderType providerType, String alias) {
            this.providerType = providerType;
            this.alias = alias;
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares, so equal keys land in the same
            // bucket of the reverse map.
            HashCodeBuilder builder = new HashCodeBuilder();
            builder.append(providerType);
            builder.append(alias);
            return builder.build();
        }

        @Override
        public boolean equals(Object obj) {
            // Exact class comparison, so an instance of a subclass never equals a
            // ProviderInstrumentKey.
            if (obj.getClass() != ProviderInstrumentKey.class)
                return false;
            ProviderInstrumentKey other = (ProviderInstrumentKey) obj;
            EqualsBuilder builder = new EqualsBuilder();
            builder.append(providerType, other.providerType);
            builder.append(alias, other.alias);
            return builder.build();
        }
    }

    /**
     * Pairs a provider class with an enabled flag.
     */
    public static class ProviderRegistration {
        public final Class<? extends Layer1ApiProvider> providerClass;
        public final boolean enabled;

        public ProviderRegistration(Class<? extends Layer1ApiProvider> providerClass, boolean enabled) {
            this.providerClass = providerClass;
            this.enabled = enabled;
        }
    }

    /**
     * Static and copy-on-write, so readers iterating the list see a snapshot while registrations
     * are added.
     */
    public static final CopyOnWriteArrayList<ProviderRegistration> providerRegistrations = new CopyOnWriteArrayList<>();

    // Makes sure providers are not created or closed while other operations
    // are performed
    private final Object lock = new Object();

    /**
     * Holds the fully wrapped sub-provider for each logged-in type. Login adds entries, while
     * close and login with null data remove them.
     */
    private HashMap<ProviderType, Layer1ApiProvider> providersByType = new HashMap<>();

    // Bookmap alias -> (provider type, provider alias)
    private BidiMap<String, ProviderInstrumentKey> aliasKeys = new DualHashBidiMap<>();

    // Bookmap alias -> provider type of added instruments
    private Map<String, ProviderType> aliasProviderTypes = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * Keyed by Bookmap alias and guarded by its own monitor. formatPrice reads pips from here when
     * a sub-provider returns no formatted price.
     */
    private Map<String, InstrumentInfo> instrumentInfos = new HashMap<>();

    // Order id -> Bookmap instrument alias
    private HashMap<String, String> orderAliases = new HashMap<>();
    /**
     * Latest update per order id, already re-aliased. Closing a provider type scans it to report
     * that type's active orders.
     */
    private HashMap<String, OrderInfo> ordersById = new HashMap<>();

    /**
     * Listens to all sub-providers and forwards their events to this provider.
     */
    private final TimeRequestRelay adminLayer = new TimeRequestRelay(new UnsupportedProvider()) {

        @Override
        public String getSource() {
            // Source name reported by the relay that collects all sub-provider events.
            return "MP";
        }
    };

    // Handles current time requests and time-sensitive messages.
    private final Layer1ApiProvider defaultProvider;
    /**
     * Type of the sub-provider whose events are currently arriving. Every re-aliasing helper reads
     * it, so each event must follow the ProviderSelectorMessage naming its source.
     */
    private ProviderType sourceProviderType;

    public MultiplatformProvider() {
        // The wrapper around adminLayer becomes the default provider, and registering this as its
        // listener routes all sub-provider events into this class's callbacks.
        defaultProvider = new DuplicateDepthFilter(adminLayer, true, true);
        ListenableHelper.addListeners(defaultProvider, this);
    }

    @Override
    public void subscribe(SubscribeInfo info) {
        String symbol = info.symbol;
        String exchange = info.exchange;
        String type = info.type;
        // The requested type carries the provider suffix: a type "X@Y" selects the provider whose
        // programmatic name is Y.
        ProviderType providerType = parseProviderType(type);
        Layer1ApiProvider provider = providersByType.get(providerType);
        if (provider == null) {
            // With no provider for the type, a selector message for that type goes out first, then
            // instrument-not-found with the original suffixed type so downstream can match it to
            // its request.
            adminLayer.onUserMessage(ProviderSelectorMessage.createProviderSelectorMessage(providerType));
            adminLayer.onInstrumentNotFound(symbol, exchange, type);
        } else {
            // The sub-provider receives the type without the suffix, for example "X" instead of
            // "X@Y".
            type = removeProviderSuffix(type);
            // Exact class checks: only plain and crypto subscribe infos are rebuilt, and any
            // subclass is rejected.
            if (info.getClass() == SubscribeInfo.class) {
                provider.subscribe(new SubscribeInfo(symbol, exchange, type));
            } else if (info.getClass() == SubscribeInfoCrypto.class) {
                SubscribeInfoCrypto infoCrypto = (SubscribeInfoCrypto) info;
                provider.subscribe(new SubscribeInfoCrypto(symbol, exchange, type, infoCrypto.pips,
                        infoCrypto.sizeMultiplier));
            } else {
                throw new IllegalArgumentException("Unknown class " + info.getClass());
            }
        }
    }

    /**
     * Returns the type named by the text after the last "@". For "a@b@Z", the split gives
     * ["a","b","Z"] and "Z" is looked up by programmatic name. Null input yields UNKNOWN.
     */
    public static ProviderType parseProviderType(String type) {
        if (type == null) {
            Log.debug("Failed to parse instrument type " + type);
            return ProviderType.UNKNOWN;
        }

        // String.split takes a regex, so the separator is quoted to be matched literally.
        String[] split = type.split(Pattern.quote("@"));

        // Input without "@", including the empty string, splits into one element and maps to
        // UNKNOWN.
        if (split.length < 2) {
            Log.debug("Failed to parse instrument type " + type);
            return ProviderType.UNKNOWN;
        } else {
            return ProviderType.valueOfProgrammaticName(split[split.length - 1]);
        }
    }

    /**
     * Removes the last "@" and what follows it. For "a@b@c" the last part is "c", so the result is
     * the first 5 - 1 - 1 = 3 characters, "a@b".
     */
    public static String removeProviderSuffix(String type) {
        // Empty input returns early so the length arithmetic below never runs on it.
        if (type.isEmpty())
            return "";

        String[] split = type.split(Pattern.quote("@"));
        String lastPart = split[split.length - 1];
        return type.substring(0, type.length() - lastPart.length() - 1);
    }

    @Override
    public void unsubscribe(String alias) {
        // decodes alias to obtain provider type and provider alias and then
        // sends unsubscription to that provider
        ProviderInstrumentKey providerKey = findAliasKey(alias);

        synchronized (lock) {
            Layer1ApiProvider provider = null;
            if (providerKey != null) {
                // The provider can be absent when its type has been closed, and then no
                // unsubscription is sent.
                provider = providersByType.get(providerKey.providerType);
            } else {
                Log.warn("Multiplatform provider: unsubscribe with unknown alias: \"" + alias + "\"");
            }
            if (provider != null) {
                provider.unsubscribe(providerKey.alias);
            }
        }
    }

    @Override
    public String formatPrice(String alias, double price) {
        ProviderInstrumentKey providerKey = findAliasKey(alias);

        synchronized (lock) {
            Layer1ApiProvider provider = providersByType.get(providerKey.providerType);
            if (provider == null) {
                // Without a sub-provider there are no pips to format with, so the call fails
                // rather than guessing.
                throw new LayerException("Can't format price: not subscribed to provider (need pips)");
            } else {
                String formattedPrice = provider.formatPrice(providerKey.alias, price);
                // Fallback used when the sub-provider returns null: price is formatted from the
                // stored InstrumentInfo with a format chosen for this provider type.
                if (formattedPrice == null) {
                    synchronized (instrumentInfos) {
                        InstrumentInfo info = instrumentInfos.get(alias);
                        if (info != null) {
                            // Precision is the number of ticks per unit price: pips 0.25 gives
                            // round(4.0) = 4, and pips 0.01 gives 100.
                            int precision = (int) Math.round(1 / info.pips);
                            formattedPrice = PriceFormatter.format(
                                    SymbolsMapper.getInstance().getPriceFormatForProvider(providerKey.providerType,
                                            info), price, precision);
                        }
                    }
                }
                // Stays null when neither the sub-provider nor the stored instrument info could
                // supply a format.
                return formattedPrice;
            }
        }
    }

    @Override
    public void sendOrder(OrderSendParameters orderParameters) {
        ProviderInstrumentKey providerKey;

        // Exact class checks separate the two grouped order kinds from simple orders.
        if (orderParameters.getClass() == OcoOrderSendParameters.class
                || orderParameters.getClass() == OsoOrderSendParameters.class) {
            List<SimpleOrderSendParameters> orders;
            if (orderParameters.getClass() == OcoOrderSendParameters.class) {
                OcoOrderSendParameters ocoOrderParameters = (OcoOrderSendParameters) orderParameters;
                orders = ocoOrderParameters.orders;
            } else {
                OsoOrderSendParameters osoOrderParameters = (OsoOrderSendParameters) orderParameters;
                orders = osoOrderParameters.orders;
            }

            String alias = orders.get(0).alias;
            // The alias of the first leg decides the provider, so every leg must name that same
            // instrument.
            if (!orders.stream().allMatch(o -> o.alias.equals(alias)))
                throw new RuntimeException("OCO/OSO with orders on different instruments not supported");

            providerKey = findAliasKey(alias);

            // Each leg is rebuilt with the sub-provider's own alias because the sub-provider does
            // not know Bookmap aliases.
            List<SimpleOrderSendParameters> aliasOverwrittenOrders =
                    orders
                            .stream()
                            .map(o -> {
                                return o.toBuilder().setAlias(providerKey.alias).build();
                            })
                            .collect(Collectors.toList());

            if (orderParameters.getClass() == OcoOrderSendParameters.class) {
                // The group is rebuilt with the same kind as the incoming parameters, now holding
                // the re-aliased legs.
                orderParameters = new OcoOrderSendParameters(aliasOverwrittenOrders);
            } else {
                orderParameters = new OsoOrderSendParameters(aliasOverwrittenOrders);
            }
        } else if (orderParameters instanceof SimpleOrderSendParameters) {
            SimpleOrderSendParameters simpleParams = (SimpleOrderSendParameters) orderParameters;
            providerKey = findAliasKey(simpleParams.alias);
            // A simple order is copied with the provider alias; other fields stay as the caller
            // set them.
            orderParameters = ((AbstractSimpleOrderSendParametersBuilder) simpleParams.toBuilder().setAlias(providerKey.alias)).build();
        } else {
            throw new RuntimeException("Order types not supported by multiplatform provider");
        }

        synchronized (lock) {
            // Dispatch happens under the lock so a provider cannot be closed or replaced during
            // the send.
            providersByType.get(providerKey.providerType).sendOrder(orderParameters);
        }
    }

    @Override
    public void updateOrder(OrderUpdateParameters orderUpdateParameters) {
        String instrumentAlias;
        synchronized (orderAliases) {
            // orderAliases is filled by onOrderUpdated, so an order can be updated only after at
            // least one update for it has arrived.
            instrumentAlias = orderAliases.get(orderUpdateParameters.orderId);
        }

        ProviderInstrumentKey providerKey = findAliasKey(instrumentAlias);

        synchronized (lock) {
            // The update parameters go through unchanged because order ids are not re-aliased.
            providersByType.get(providerKey.providerType).updateOrder(orderUpdateParameters);
        }
    }

    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        // as soon as there may be more than one provider there is no single set
        // of features
        throw new TargetedRequestException();
    }

    @Override
    public void login(LoginData loginData) {
        // Only ProviderLoginData names the provider type; any other login data is rejected.
        if (loginData instanceof ProviderLoginData) {
            ProviderLoginData providerLoginData = (ProviderLoginData) loginData;
            synchronized (lock) {
                // if login data is null it means that provider type should be
                // closed
                if (providerLoginData.loginData == null) {
                    Layer1ApiProvider provider = null;
                    synchronized (providersByType) {
                        // Removing the entry first means no routing call finds this provider while
                        // it is being closed.
                        provider = providersByType.remove(providerLoginData.providerType);
                    }

                    if (provider != null) {
                        provider.close();
                        // Listeners are detached after close, so events emitted during closing
                        // still reach adminLayer.
                        ListenableHelper.removeListeners(provider, adminLayer);
                    }

                    synchronized (aliasProviderTypes) {
                        // Removal goes through the iterator while the synchronized map's own
                        // monitor is held, which is the required way to iterate a synchronizedMap.
                        Iterator<Map.Entry<String, ProviderType>> iterator = aliasProviderTypes.entrySet().iterator();

                        while (iterator.hasNext()) {
                            Map.Entry<String, ProviderType> entry = iterator.next();

                            if (entry.getValue() == providerLoginData.providerType) {
                                iterator.remove();
                                // A selector with a null provider type precedes each removal, and
                                // the removal uses the Bookmap alias that downstream knows.
                                adminLayer.onUserMessage(ProviderSelectorMessage.createProviderSelectorMessage(null));

                                adminLayer.onInstrumentRemoved(entry.getKey());
                            }
                        }
                    }

                    List<OrderInfo> orders;
                    synchronized (ordersById) {
                        // The orders are copied under the monitor, and the scan below runs on the
                        // copy without holding it.
                        orders = new ArrayList<>(ordersById.values());
                    }
                    for (OrderInfo info : orders) {
                        // Only active orders are reported; finished ones keep their final status.
                        if (!info.status.isActive())
                            continue;

                        String instrumentAlias = orderAliases.get(info.orderId);

                        // The chain order id, then Bookmap alias, then provider key selects only
                        // orders that belong to the type being closed.
                        ProviderInstrumentKey providerKey = aliasKeys.get(instrumentAlias);

                        if (providerKey != null && providerKey.providerType == providerLoginData.providerType) {
                            // active orders of the closed provider are reported as disconnected
                            OrderInfoBuilder builder = new OrderInfoUpdate(info).toBuilder();
                            builder.setStatus(OrderStatus.DISCONNECTED);
                            adminLayer.onUserMessage(ProviderSelectorMessage.createProviderSelectorMessage(null));
                            adminLayer.onOrderUpdated(builder.build());
                        }
                    }
                } else {
                    Layer1ApiProvider provider = null;
                    synchronized (providersByType) {
                        provider = providersByType.get(providerLoginData.providerType);
                    }

                    // For this one provider type an existing provider is not reused. The recursive
                    // call with null login data closes it first, and because Java monitors are
                    // reentrant it can take the lock again.
                    if (provider != null && providerLoginData.providerType == ProviderType.CEDRO) {
                        login(new ProviderLoginData(null, ProviderType.CEDRO));
                        provider = null;
                    }

                    if (provider == null) {
                        // The name comes only from TextLoginData; all other login data gives an
                        // empty name.
                        String providerName = "";
                        if (providerLoginData.loginData instanceof TextLoginData)
                            providerName = ((TextLoginData) providerLoginData.loginData).value;

                        provider =
                                ProviderFactory.createProvider(
                                        providerLoginData.providerType,
                                        providerName,
                                        !(providerLoginData.loginData instanceof LoginDataPair)
                                                || ((LoginDataPair) providerLoginData.loginData).secondData != null,
                                        providerLoginData.loginData, adminLayer);

                        // The provider is wrapped before it is stored, so every later call and the
                        // listener registration go through the outermost wrapper.
                        provider = wrapProvider(provider, providerLoginData.providerType);
                        providersByType.put(providerLoginData.providerType, provider);
                        ListenableHelper.addListeners(provider, adminLayer);
                    }

                    // Reached for both new and reused providers, so logging in again with the same
                    // type reuses the existing wrapper stack.
                    provider.login(providerLoginData.loginData);
                }
            }
        } else {
            throw new RuntimeException("Invalid login data type, " + ProviderLoginData.class.toString() + " expected");
        }
    }

    @Override
    public long getCurrentTime() {
        // The time comes from the default provider because no single sub-provider serves as the
        // reference.
        return defaultProvider.getCurrentTime();
    }

    @Override
    public String getSource() {
        return "Multiple platforms";
    }

    /**
     * Routes user messages to the sub-provider they target.
     */
    @Override
    public Object sendUserMessage(Object data) {
        // Branch order matters: AliasFeaturesRequest and ProviderFeaturesRequest are subclasses
        // and are handled by their parents' branches.
        if (data instanceof AliasRequest) {
            AliasRequest aliasRequest = (AliasRequest) data;
            ProviderInstrumentKey providerKey;
            providerKey = aliasKeys.get(aliasRequest.alias);

            return providerKey.providerType;
        } else if (data instanceof AliasFunctionRequest) {
            AliasFunctionRequest aliasFeatureRequest = (AliasFunctionRequest) data;
            ProviderInstrumentKey providerKey = aliasKeys.get(aliasFeatureRequest.alias);
            // The provider is looked up without the lock and may be null for a closed type; the
            // function decides what to return then.
            Layer1ApiProvider provider = providersByType.get(providerKey.providerType);
            return aliasFeatureRequest.function.apply(provider);
        } else if (data instanceof ProviderFunctionRequest) {
            ProviderFunctionRequest functionRequest = (ProviderFunctionRequest) data;
            Layer1ApiProvider provider = providersByType.get(functionRequest.providerType);
            return functionRequest.function.apply(provider);
        } else if (data instanceof Layer1ApiRequestCurrentTimeEvents
                || data instanceof TimeRequestRelay.TimeSensitiveMessage) {
            // Time requests and time-sensitive messages are served by the default provider, not by
            // any sub-provider.
            return defaultProvider.sendUserMessage(data);
        } else if (data instanceof DxFeedProvider.ProviderInfoRequest) {
            synchronized (lock) {
                DxFeedProvider.ProviderInfoRequest request = (DxFeedProvider.ProviderInfoRequest) data;

                // The lock keeps the provider from being closed while the message is forwarded; an
                // absent provider yields null.
                Layer1ApiProvider provider = providersByType.get(request.provider);
                if (provider == null) {
                    return null;
                } else {
                    return provider.sendUserMessage(data);
                }
            }
        } else if (data instanceof DxFeedProvider.SubscriptionLimitMessage) {
            synchronized (lock) {
                DxFeedProvider.SubscriptionLimitMessage request = (DxFeedProvider.SubscriptionLimitMessage) data;

                Layer1ApiProvider provider = providersByType.get(request.getProvider());
                if (provider == null) {
                    return null;
                } else {
                    return provider.sendUserMessage(data);
                }
            }
        } else if (data instanceof ProviderAliasRequest) {
            ProviderAliasRequest request = (ProviderAliasRequest) data;

            // Lets callers obtain the Bookmap alias for a provider alias before any event for it
            // has arrived.
            return getOrCreateAlias(request.alias, request.providerType);
        } else if (data instanceof AliasLookup) {
            return aliasKeys.get(((AliasLookup) data).alias);
        } else if(data instanceof Event2) {
            // accepted without a response
            return null;
        }
        else{
            // Any other message type fails loudly instead of being dropped.
            throw new RuntimeException("User message {" + data + "} was not handled before reaching the provider");
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            // Every sub-provider is closed and the map emptied under the lock. Alias mappings and
            // order records are left as they are.
            providersByType.values().stream().forEach(Layer1ApiAdminProvider::close);
            providersByType.clear();
        }
    }

    private String toInstrumentAlias(String alias) {
        // Re-aliasing for events uses the type from the most recent selector message.
        return getOrCreateAlias(alias, this.sourceProviderType);
    }

    /**
     * Creates the Bookmap alias for a provider alias on first use and returns the same one
     * afterwards. The pair ("X", type Y) always maps to "X@Y".
     */
    private String getOrCreateAlias(String alias, ProviderType providerType) {
        synchronized (aliasKeys) {
            ProviderInstrumentKey providerKey = new ProviderInstrumentKey(providerType, alias);

            // The bidirectional map allows lookup by value, which finds the Bookmap alias already
            // assigned to this pair.
            String instrumentAlias = aliasKeys.getKey(providerKey);
            if (instrumentAlias == null) {
                instrumentAlias = buildInstrumentAlias(alias, providerType);
                aliasKeys.put(instrumentAlias, providerKey);
            }
            return instrumentAlias;
        }
    }

    private ProviderInstrumentKey findAliasKey(String bookmapAlias) {
        synchronized (aliasKeys) {
            return aliasKeys.get(bookmapAlias);
        }
    }

    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo info) {
        // Listeners see the Bookmap alias, which is also the key under which the info is stored.
        alias = toInstrumentAlias(alias);

        synchronized (instrumentInfos) {
            instrumentInfos.put(alias, info);
        }
        synchronized (aliasKeys) {
            // Records which type added the alias so that closing that type can report the
            // instrument as removed.
            aliasProviderTypes.put(alias, sourceProviderType);

            // The copied info carries the type with the provider suffix: type "X" becomes "X@Y".
            // The same string coming back through subscribe then parses to this provider type.
            String bookmapAlias = buildInstrumentAlias(info.type, sourceProviderType);
            // Exact class checks pick which constructor to copy with. A crypto info is copied as a
            // plain InstrumentInfo, and any other class is forwarded with its original type.
            if (info.getClass() == VenueInstrumentInfo.class) {
                VenueInstrumentInfo cast = (VenueInstrumentInfo) info;
                info =
                        new VenueInstrumentInfo(
                                info.symbol,
                                info.exchange,
                                bookmapAlias,
                                info.pips,
                                info.multiplier,
                                cast.venue,
                                info.fullName
                        );

            } else if (info.getClass() == CedroInstrumentInfo.class) {
                CedroInstrumentInfo cast = (CedroInstrumentInfo) info;
                info =
                        new CedroInstrumentInfo(
                                info.symbol,
                                bookmapAlias,
                                info.pips,
                                info.multiplier,
                                info.fullName,
                                cast.defaultLotSize,
                                cast.typeCode,
                                cast.currency
                        );
            } else if (info.getClass() == InstrumentInfo.class || info.getClass() == InstrumentInfoCrypto.class) {
                info = new InstrumentInfo(
                        info.symbol,
                        info.exchange,
                        bookmapAlias,
                        info.pips,
                        info.multiplier,
                        info.fullName,
                        info.isFullDepth,
                        info.sizeMultiplier
                );
            } else if (info.getClass() == FlaggedInstrumentInfo.class) {
                FlaggedInstrumentInfo cast = (FlaggedInstrumentInfo) info;
                info =
                        new FlaggedInstrumentInfo(
                                info.symbol,
                                info.exchange,
                                bookmapAlias,
                                info.pips,
                                info.multiplier,
                                info.fullName,
                                info.isFullDepth,
                                cast.flagged
                        );
            }
        }

        for (Layer1ApiInstrumentListener listener : instrumentListeners) {
            listener.onInstrumentAdded(alias, info);
        }
    }

    public static String buildInstrumentAlias(String providerAlias, ProviderType providerType) {
        if (providerAlias == null)
            providerAlias = "";

        return providerAlias + "@" + providerType.getProgrammaticName();
    }

    @Override
    public void onInstrumentRemoved(String alias) {
        // Before any selector message has set a type, the alias is used as it arrives.
        if (sourceProviderType != null) {
            alias = toInstrumentAlias(alias);
        }
        synchronized (instrumentInfos) {
            instrumentInfos.remove(alias);
        }
        // aliasProviderTypes is a synchronized map, so this single removal needs no outer monitor.
        aliasProviderTypes.remove(alias);

        for (Layer1ApiInstrumentListener listener : instrumentListeners) {
            listener.onInstrumentRemoved(alias);
        }
    }

    @Override
    public void onInstrumentNotFound(String symbol, String exchange, String type) {
        for (Layer1ApiInstrumentListener listener : instrumentListeners) {
            // The suffix is appended so the type matches the one downstream used in subscribe.
            listener.onInstrumentNotFound(symbol, exchange, type + "@" + sourceProviderType.getProgrammaticName());
        }
    }

    @Override
    public void onInstrumentAlreadySubscribed(String symbol, String exchange, String type) {
        for (Layer1ApiInstrumentListener listener : instrumentListeners) {
            // Same suffixing as for instruments that were not found.
            listener.onInstrumentAlreadySubscribed(
                    symbol,
                    exchange,
                    type + "@" + sourceProviderType.getProgrammaticName());
        }
    }

    @Override
    public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
        // Market data from every sub-provider is re-aliased the same way before it reaches
        // listeners.
        alias = toInstrumentAlias(alias);

        for (Layer1ApiDataListener listener : dataListeners) {
            listener.onTrade(alias, price, size, tradeInfo);
        }
    }

    @Override
    public void onDepth(String alias, boolean isBid, int price, int size) {
        // Prices and sizes pass through unchanged; only the alias is rewritten.
        alias = toInstrumentAlias(alias);
        for (Layer1ApiDataListener listener : dataListeners) {
            listener.onDepth(alias, isBid, price, size);
        }
    }

    @Override
    public void onMboSend(String alias, String orderId, boolean isBid, int price, int size) {
        // Order ids in MBO events are not rewritten, only the instrument alias.
        alias = toInstrumentAlias(alias);
        for (Layer1ApiMboDataListener listener : mboDataListeners) {
            listener.onMboSend(alias, orderId, isBid, price, size);
        }
    }

    @Override
    public void onMboReplace(String alias, String orderId, int price, int size) {
        alias = toInstrumentAlias(alias);
        for (Layer1ApiMboDataListener listener : mboDataListeners) {
            listener.onMboReplace(alias, orderId, price, size);
        }
    }

    @Override
    public void onMboCancel(String alias, String orderId) {
        alias = toInstrumentAlias(alias);
        for (Layer1ApiMboDataListener listener : mboDataListeners) {
            listener.onMboCancel(alias, orderId);
        }
    }

    @Override
    public void onMarketMode(String alias, MarketMode marketMode) {
        // Market mode events are re-aliased the same way as market data.
        alias = toInstrumentAlias(alias);
        for (Layer1ApiDataListener listener : dataListeners) {
            listener.onMarketMode(alias, marketMode);
        }
    }

    @Override
    public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
        String alias = orderInfoUpdate.instrumentAlias;

        if (sourceProviderType != null) {
            alias = toInstrumentAlias(alias);
        }

        synchronized (orderAliases) {
            // This record lets updateOrder and provider closing map an order id back to its
            // instrument.
            orderAliases.put(orderInfoUpdate.orderId, alias);
        }

        OrderInfoUpdate updateWithProperAlias =
                orderInfoUpdate.toBuilder().setInstrumentAlias(alias).build();

        synchronized (ordersById) {
            ordersById.put(updateWithProperAlias.orderId, updateWithProperAlias);
        }

        // The provider type is taken from the alias mapping rather than from sourceProviderType.
        ProviderType providerType = aliasKeys.get(alias).providerType;

        // Selects the provider the order belongs to before forwarding the update
        for (Layer1ApiAdminListener adminListener : adminListeners) {
            adminListener.onUserMessage(ProviderSelectorMessage.createProviderSelectorMessage(providerType));
        }

        for (Layer1ApiTradingListener listener : tradingListeners) {
            listener.onOrderUpdated(updateWithProperAlias);
        }
    }

    @Override
    public void onOrderExecuted(ExecutionInfo executionInfo) {
        // Executions are forwarded without rewriting because they carry no instrument alias here.
        for (Layer1ApiTradingListener listener : tradingListeners) {
            listener.onOrderExecuted(executionInfo);
        }
    }

    @Override
    public void onStatus(StatusInfo statusInfo) {
        // The status is copied with the Bookmap alias, since the sub-provider reports its own
        // alias.
        String alias = toInstrumentAlias(statusInfo.instrumentAlias);

        StatusInfo properAliasInfo = statusInfo.toBuilder().setInstrumentAlias(alias).build();
        for (Layer1ApiTradingListener listener : tradingListeners) {
            listener.onStatus(properAliasInfo);
        }
    }

    @Override
    public void onBalance(BalanceInfo balanceInfo) {
        for (Layer1ApiAdminListener adminListener : adminListeners) {
            // Balances carry no instrument, so the selector message is the only thing that tells
            // listeners which provider sent them.
            adminListener.onUserMessage(ProviderSelectorMessage.createProviderSelectorMessage(sourceProviderType));
        }

        for (Layer1ApiTradingListener listener : tradingListeners) {
            listener.onBalance(balanceInfo);
        }
    }

    @Override
    public void onLoginFailed(LoginFailedReason reason, String message) {
        for (Layer1ApiAdminListener adminListener : adminListeners) {
            // Each admin listener receives the selector message right before the event it
            // describes.
            adminListener.onUserMessage(ProviderSelectorMessage.createProviderSelectorMessage(sourceProviderType));

            adminListener.onLoginFailed(reason, message);
        }
    }

    @Override
    public void onLoginSuccessful() {
        for (Layer1ApiAdminListener adminListener : adminListeners) {
            adminListener.onUserMessage(ProviderSelectorMessage.createProviderSelectorMessage(sourceProviderType));

            adminListener.onLoginSuccessful();
        }
    }

    @Override
    public void onConnectionLost(DisconnectionReason reason, String message) {
        for (Layer1ApiAdminListener adminListener : adminListeners) {
            // Connection events follow the same selector-then-event pattern as login events.
            adminListener.onUserMessage(ProviderSelectorMessage.createProviderSelectorMessage(sourceProviderType));
            adminListener.onConnectionLost(reason, message);
        }
    }

    @Override
    public void onConnectionRestored() {
        for (Layer1ApiAdminListener adminListener : adminListeners) {
            adminListener.onUserMessage(ProviderSelectorMessage.createProviderSelectorMessage(sourceProviderType));
            adminListener.onConnectionRestored();
        }
    }

    @Override
    public void onSystemTextMessage(String text, SystemTextMessageType type) {
        for (Layer1ApiAdminListener adminListener : adminListeners) {
            adminListener.onUserMessage(ProviderSelectorMessage.createProviderSelectorMessage(sourceProviderType));
            // System text messages are also preceded by the selector for their source.
            adminListener.onSystemTextMessage(text, type);
        }
    }

    @Override
    public void onUserMessage(Object data) {
        // Selector messages are consumed here. They only set sourceProviderType, and the outgoing
        // loop below sends fresh ones.
        if (data.getClass() == ProviderSelectorMessage.class) {
            ProviderSelectorMessage message = (ProviderSelectorMessage) data;
            this.sourceProviderType = message.sourceProviderType;
        } else {
            // Known message classes that carry an alias are rebuilt with the Bookmap alias; exact
            // class checks are used, so subclasses are not rebuilt.
            if (data.getClass() == HistoricalDataSet.class) {
                HistoricalDataSet historicalDataSet = (HistoricalDataSet) data;
                data = new HistoricalDataSet(toInstrumentAlias(historicalDataSet.symbol()), historicalDataSet);
            } else if (data.getClass() == BarMessage.class) {
                BarMessage cast = (BarMessage) data;

                data = new BarMessage(
                        toInstrumentAlias(cast.getAlias()),
                        cast.getOpen(),
                        cast.getHigh(),
                        cast.getLow(),
                        cast.getClose()
                );

            } else if (data.getClass() == AliasedProfile.class) {
                AliasedProfile cast = (AliasedProfile) data;
                data = new AliasedProfile(toInstrumentAlias(cast.alias), cast.profile);
            } else if (data.getClass() == IcebergInfo.class) {
                IcebergInfo cast = (IcebergInfo) data;
                data = new IcebergInfo(toInstrumentAlias(cast.alias), cast.isBid, cast.size, cast.price);
            } else if (data instanceof BboUserMessage) {
                BboUserMessage message = (BboUserMessage) data;

                // Only this one type tag is rewritten; messages with any other tag pass through
                // unchanged.
                switch (message.type) {
                    case "DXFEED_BBO_EVENT.1": {
                        // The payload is serialized, so it is deserialized, rebuilt with the
                        // Bookmap alias and serialized again under the same type tag.
                        DxFeedBboEvent cast = (DxFeedBboEvent) SerializationUtils.deserialize(message.data);
                        data = new BboUserMessage(
                                message.type,
                                SerializationUtils.serialize(
                                        new DxFeedBboEvent(
                                                getOrCreateAlias(cast.alias, this.sourceProviderType),
                                                cast.isBid,
                                                cast.price,
                                                cast.size,
                                                cast.providerType
                                        )
                                )
                        );
                        break;
                    }
                    default:
                        break;
                }
            }

            // A generic conversion runs after the specific cases, and null aliases stay null.
            data = UserMessageConverter.convertForRecording(
                    data,
                    "",
                    alias -> alias == null ? null : getOrCreateAlias(alias, this.sourceProviderType));

            for (Layer1ApiAdminListener adminListener : adminListeners) {
                adminListener.onUserMessage(ProviderSelectorMessage.createProviderSelectorMessage(sourceProviderType));

                // Every admin listener gets the selector for the current source, then the
                // converted message.
                adminListener.onUserMessage(data);
            }
        }
    }

    public int getAdminListenerCount() {
        // Returns the queue size reported by the relay that collects sub-provider events.
        return adminLayer.getQueueSize();
    }

    /**
     * Wraps the provider depending on its type, adding emulation for
     * features it does not support.
     */
    private Layer1ApiProvider wrapProvider(Layer1ApiProvider provider, ProviderType providerType) {
        // Each step wraps the result of the previous one, so the first wrapper is innermost and
        // the last is outermost.
        provider = new ProviderExceptionRethrower(provider);

        if (providerType.isDxFeed()) {
        }

        if (providerType == ProviderType.RITHMIC) {
            MboFreezingLayer rithmicProvider = new MboFreezingLayer(provider);
            provider = new RithmicSymbolWrapper(rithmicProvider);
        }
        if (providerType == ProviderType.CEDRO
                || providerType == ProviderType.GDAX
                || providerType == ProviderType.DXFEED) {
            provider = new DepthFreezeRelay(provider);
        }

        // Because && binds tighter than ||, emulation is added when forced by config, or when the
        // provider lacks depth but offers mbo.
        if (AppConfig.forceMboEmulation || !provider.getSupportedFeatures().depth && provider.getSupportedFeatures().mbo) {
            provider = new MboOrderBookRelay(provider);
        }

        if (providerType == ProviderType.GDAX) {
            provider = new GdaxWrapper(provider, providerType);
        }

        provider = new UnsubscribedEventCounter(provider);

        provider = new OrderTypeWrapper(provider);
        provider = new SubmittedOrderRelay(provider);

        provider = new SubscriptionWrapper(provider);

        // Features are read from the current outermost wrapper, so any wrapper added earlier can
        // already have changed what is reported.
        if (!provider.getSupportedFeatures().trailingStopsAsBracketChildren
                || !provider.getSupportedFeatures().trailingStopsAsIndependentOrders) {
            provider = new TrailingStopInjector(provider);
        }

        // The relay emulates only the missing grouped order kinds; the flags tell it which of the
        // two to emulate.
        if (!provider.getSupportedFeatures().oco || !provider.getSupportedFeatures().oso) {
            // For this one type a cancel de-duplication layer sits beneath the grouped-order
            // relay.
            if (providerType == ProviderType.CEDRO)
                provider = new OrderCancelDeduplicator(provider);

            Layer1ApiProvider ocoProvider = new OcoOsoOrderRelay(
                    provider,
                    !provider.getSupportedFeatures().oco,
                    !provider.getSupportedFeatures().oso
            );

            provider = ocoProvider;
        }
        // Bracket emulation is added outside the grouped-order relay, based on the features of the
        // wrapper stack built so far.
        if (!provider.getSupportedFeatures().brackets) {
            provider = new BracketOrderRelay(provider);
        }

        // These three types get one more wrapper on top of all the order emulation above.
        if (providerType == ProviderType.TRANSACT
                || providerType == ProviderType.XTRADER
                || providerType == ProviderType.CEDRO)
            provider = new OrderIdWrapper(provider);

        // The outermost wrapper receives this provider and its type, so each stored provider knows
        // which type it belongs to.
        provider = new ProviderSelectionHandler(provider, this, providerType);

        return provider;
    }
}

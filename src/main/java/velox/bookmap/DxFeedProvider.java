/*
 * Connects to a dxFeed endpoint and turns its order, trade and composite-order events into Layer1
 * depth, trade, market-mode and user-message callbacks for each subscribed symbol. Login runs on a
 * shared single-thread executor: it fetches a token or uses a configured endpoint, connects, and
 * reports the outcome to the admin listener. Relogin repeats that and then replays state.
 * Subscribing loads an instrument profile on a new thread, registers the instrument and builds a
 * per-symbol order book model. Its order listener accumulates per-level sizes in ordersBySymbol
 * and changedOrders, and its model-change listener flushes them through a depth filter. Trade
 * timestamps drive session tracking against a schedule, and a ring of recent event times yields a
 * latency estimate.
 */
package velox.bookmap;

import com.dxfeed.api.DXEndpoint;
import com.dxfeed.api.DXFeed;
import com.dxfeed.api.DXFeedSubscription;
import com.dxfeed.event.market.MarketEvent;
import com.dxfeed.event.market.Order;
import com.dxfeed.event.market.Scope;
import com.dxfeed.event.market.Side;
import com.dxfeed.event.market.TimeAndSale;
import com.dxfeed.ipf.InstrumentProfile;
import com.dxfeed.model.market.OrderBookModelListener;
import com.dxfeed.schedule.Schedule;
import com.dxfeed.schedule.Session;
import com.dxfeed.schedule.SessionFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.varia.NullAppender;

import velox.CompositeOrdersListener;
import velox.DxFeedLoginHandlerFactory;
import velox.DxFeedLoginHandlerFactory.LogListener;
import velox.DxFeedLoginHandlerFactory.LoginListener;
import velox.DxFeedOrderBookModel;
import velox.OrderChangeListener;
import velox.TimeAndSaleListener;
import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.common.Log;
import velox.api.layer1.common.NanoClock;
import velox.api.layer1.data.DisconnectionReason;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeaturesBuilder;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.LoginFailedReason;
import velox.api.layer1.data.LookupSubscribeInfo;
import velox.api.layer1.data.MarketMode;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.SimpleLookupInfo;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.data.SystemTextMessageType;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.messages.DxFeedBboEvent;
import velox.api.layer1.providers.data.DxFeedUtils;
import velox.api.layer1.providers.data.DxFeedUtils.ProfileListener;
import velox.api.layer1.providers.data.DxFeedUtils.TokenResponse;
import velox.api.layer1.providers.data.DxFeedUtils.TokenStatus;
import velox.bookmap.SeverityException.Severity;

public class DxFeedProvider extends AbstractLayer1Provider {
    /**
     * Static, so every provider instance shares this one thread. Login, relogin, duplicate-session
     * handling and close cleanup are queued here and run one after another in submission order.
     * The same executor is also handed to each order book model.
     */
    static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Replaced through a SubscriptionLimitMessage in sendUserMessage. subscribe rejects a new
     * symbol once instruments.size() reaches this value.
     */
    private int subscriptionLimit = 1;
    DxFeedLoginData loginData;
    ProviderType providerType;
    Schedule schedule;
    Timer timer;
    private Session session;
    /**
     * Symbols added since their last market-mode notification. notifyMarketMode removes a symbol
     * from this set.
     */
    private Set<String> pendingMarketModeSymbols = new HashSet<>();
    /**
     * Symbols that updateSession has seen since they were last added. addInstrument removes the
     * symbol, so its market mode waits for a fresh trade.
     */
    private Set<String> sessionTrackedSymbols = new HashSet<>();
    private Layer1ApiDataListener dataListener = getDataListenerBroadcaster();
    Layer1ApiInstrumentListener instrumentListener = getInstrumentListenerBroadcaster();
    Layer1ApiAdminListener adminListener = getAdminListenerBroadcaster();
    /**
     * Read only in releaseSymbol, which clears and closes the entry for an alias before removing
     * it.
     */
    Map<String, DXFeedSubscription<MarketEvent>> subscriptions = new HashMap<>();
    DXFeed feed;
    /**
     * One model per alias. Its presence is also the gate tested in modelChanged and in the
     * negative-size check.
     */
    private Map<String, DxFeedOrderBookModel> orderBookModels = new HashMap<>();
    /**
     * Per alias: the accumulated size and last event time for each (symbol, price tick, side) key.
     * Zero-size entries are pruned after each model change.
     */
    private Map<String, Map<DxOrder, MarketState>> ordersBySymbol = new HashMap<>();
    /**
     * Per alias: the keys touched since the last modelChanged flush.
     */
    private Map<String, Set<DxOrder>> changedOrders = new HashMap<>();
    private DXEndpoint endpoint;
    /**
     * Ring of the last 50 event times in nanoseconds. Slots that have not been written yet stay 0.
     */
    private final long[] latencySamples = new long[50];
    private int sampleIndex = 0;
    private long lastMarketTime = 0;
    /**
     * Milliseconds; it starts at 0, so the first duplicate-session event always takes the silent
     * relogin path.
     */
    private long lastReloginTime;
    private Object logAppender;
    /**
     * Holds the last fetched token, or "custom" when a custom endpoint is used. The login-failure
     * listener ignores failures reported for any other token.
     */
    private String token;

    /**
     * Installs the log appender at once, so log4j output is routed before any login happens.
     */
    public DxFeedProvider(ProviderType providerType) {
        this.providerType = providerType;
        installLogAppender();
    }

    /**
     * Divides by the tick size and rounds to the nearest tick; alias does not affect the result.
     * Example: price 4500.25 with pips 0.25 gives 18001.
     */
    public static int priceToTicks(double price, String alias, double pips) {
        int ticks = (int) Math.round(price / pips);

        return ticks;
    }

    /**
     * Unless disabled in AppConfig, hooks an anonymous NullAppender onto the log4j root logger.
     * Each event is first checked for a duplicate-session message, then forwarded to Log at the
     * matching level, with the provider type appended. Levels outside the listed ones are not
     * forwarded.
     */
    private void installLogAppender() {
        if (AppConfig.logAppenderDisabled) {
            return;
        }

        logAppender = new NullAppender() {
            @SuppressWarnings("deprecation")
            @Override
            public void doAppend(LoggingEvent event) {
                handleLogEvent(event);

                String msg = event.getMessage().toString();

                msg += " | provider is " + providerType;

                if (event.getLevel().equals(Level.DEBUG) || event.getLevel().equals(Level.ALL)) {
                    Log.debug(msg);
                } else if (event.getLevel().equals(Level.ERROR) || event.getLevel().equals(Level.FATAL)
                        || event.getLevel().equals(Level.OFF)) {
                    Log.error(msg);
                } else if (event.getLevel().equals(Level.WARN)) {
                    Log.warn(msg);
                } else if (event.getLevel().equals(Level.INFO)) {
                    Log.info(msg);
                } else if (event.getLevel().equals(Level.TRACE)) {
                    Log.trace(msg);
                }
            }
        };
        ((Appender) logAppender).setName("");
        Logger rootLogger = Logger.getRootLogger();
        // Setting ALL lets every log4j event reach the appender, so the duplicate-session check
        // sees messages at any level.
        rootLogger.setLevel(Level.ALL);
        rootLogger.addAppender((Appender) logAppender);
    }

    /**
     * Matches "duplicate session" in the rendered message, ignoring case. The reaction runs on the
     * executor, so it is ordered with login work and does not run inside the logging call.
     */
    private void handleLogEvent(Object event) {
        if (event != null && ((LoggingEvent) event).getRenderedMessage() != null
                && ((LoggingEvent) event).getRenderedMessage().toLowerCase().contains("duplicate session")) {
            executor.submit(() -> {
                long now = System.currentTimeMillis();
                // Within three minutes of the last attempt the user is asked instead. Example: a
                // relogin at time t followed by another duplicate at t plus 2 minutes shows the
                // dialog.
                if (now - lastReloginTime > TimeUnit.MINUTES.toMillis(3)) {
                    Log.info("DuplicateSession tryToRelogin silently");
                    relogin();
                } else {
                    Log.info("DuplicateSession ask to relogin");
                    if (JOptionPane.showConfirmDialog(null, "Duplicate session. Try to relogin?", "Duplicate session",
                            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        relogin();
                    } else {
                        loginData.requestFeed();
                        endpoint.disconnectAndClear();
                        // DUPLICATE_SESSION is mapped by reportLoginFailure to a fatal connection
                        // loss, not to a login failure.
                        reportLoginFailure(TokenStatus.DUPLICATE_SESSION.name());
                    }
                }
                // Updated on every path, including a declined dialog, so the three-minute window
                // restarts each time.
                lastReloginTime = now;
            });
        }
    }

    /**
     * The limit is checked before the already-subscribed case. With a limit of 1 and that same
     * symbol already held, the caller gets the limit message rather than
     * onInstrumentAlreadySubscribed.
     */
    @Override
    public void subscribe(SubscribeInfo si) {
        String symbol = si.symbol;
        String exchange = si.exchange;
        String type = si.type;

        InstrumentEntry instrument = instruments.get(symbol);

        if (instruments.size() >= subscriptionLimit) {
            adminListener.onSystemTextMessage("Your license supports up to " + subscriptionLimit
                    + " simultaneous subscriptions for dxFeed instruments.\nPlease unsubscribe from one of the instruments first or upgrade your license.", SystemTextMessageType.SUBSCRIPTION_LIMIT);

            instrumentListener.onInstrumentNotFound(symbol, exchange, type);
            return;
        }

        if (instrument == null) {
            // Profile loading may do I/O, so it runs on its own thread. An IOException becomes an
            // instrument-not-found callback.
            new Thread(() -> {
                try {
                    loadInstrument(symbol, exchange, type, false);
                } catch (IOException e) {
                    Log.error("ipf getting failed", e);
                    instrumentListener.onInstrumentNotFound(symbol, exchange, type);
                }
            }).start();
        } else {
            instrumentListener.onInstrumentAlreadySubscribed(symbol, exchange, type);
        }
    }

    /**
     * Always stores a new InstrumentEntry, so a resubscription gets fresh trackers while keeping
     * the old InstrumentInfo. The listener is told about the addition only the first time. The
     * symbol is then marked as waiting for a market mode, and its order book is built.
     */
    final void addInstrument(String symbol, String exchange, String type, InstrumentInfo info, boolean isResubscription) {
        sessionTrackedSymbols.remove(symbol);
        InstrumentEntry instrument = new InstrumentEntry(symbol, info);

        instruments.put(symbol, instrument);

        if (!isResubscription) {
            instrumentListener.onInstrumentAdded(symbol, info);
        }

        pendingMarketModeSymbols.add(symbol);

        subscribeOrderBook(symbol, isResubscription);
    }

    /**
     * Called from the trade listener with each trade's symbol and time. The current session is one
     * shared field for all symbols. It is created lazily from the schedule, then advanced while
     * the trade time lies at or past its end. Each crossed session sends a market mode for the
     * trading alias. An alias that is not in instruments only logs and returns.
     */
    void updateSession(String alias, long timeNanos) {
        if (alias != null) {
            if (!instruments.containsKey(alias)) {
                Log.error("DXFeed: Can't find instrument for " + alias + " symbol: " + instruments.keySet());

                return;
            }
        }
        if (alias != null) {
            sessionTrackedSymbols.add(alias);
        }

        if (session == null) {
            if (schedule == null) {
                // Without a schedule, index and indicator feeds skip session tracking; any other
                // provider type throws.
                if (providerType.isDxFeedIndexesOrIndicators()) {
                    return;
                } else {
                    throw new RuntimeException("Should not happen: Schedule null");
                }
            }

            // The schedule works in milliseconds, so nanoseconds are divided by 1,000,000.
            // Example: 5,000,000,000 ns becomes 5,000 ms.
            session = schedule.getSessionByTime(timeNanos / TimeUnit.MILLISECONDS.toNanos(1));
            if (alias != null) {
                notifyMarketMode(session.getStartTime(), alias, session.isTrading());
            }
        }

        // The session end is converted to nanoseconds for the comparison. After a long gap, the
        // loop can step through several sessions and notify once for each.
        while (timeNanos >= TimeUnit.MILLISECONDS.toNanos(session.getEndTime())) {
            session = session.findNextSession(SessionFilter.ANY);
            // The next session must already have started by the trade time; otherwise the code
            // throws.
            if (TimeUnit.MILLISECONDS.toNanos(session.getStartTime()) > timeNanos) {
                throw new RuntimeException("Should not happen: session starts @ "
                        + session.getStartTime() + ", previos ended at "
                        + session.getPrevSession(SessionFilter.ANY) + ", current time = " + timeNanos + " (ns)");
            }
            if (alias != null) {
                notifyMarketMode(session.getStartTime(), alias, session.isTrading());
            }
        }

        // A pending symbol is notified only once it has also seen a trade since being added, so it
        // gets the mode of the session that trade fell in.
        if (!pendingMarketModeSymbols.isEmpty()) {
            instruments.keySet().forEach(symbol -> {
                if (pendingMarketModeSymbols.contains(symbol) && sessionTrackedSymbols.contains(symbol)) {
                    notifyMarketMode(session.getStartTime(), symbol, session.isTrading());
                }
            });
        }
    }

    /**
     * A trading session maps to OPEN and anything else to END_OF_DAY; the time argument is not
     * used. Removing the alias from the pending set stops repeat notifications until the symbol is
     * added again.
     */
    private void notifyMarketMode(long time, String alias, boolean isOpen) {
        dataListener.onMarketMode(alias, isOpen ? MarketMode.OPEN : MarketMode.END_OF_DAY);
        pendingMarketModeSymbols.remove(alias);
    }

    /**
     * On resubscription, reuses the stored InstrumentInfo and calls addInstrument directly, so the
     * symbol must still be in instruments. With configured profiles, a hit goes to onProfile and a
     * miss to onDone. Otherwise the lookup is delegated to ProfileLoader with the same listener.
     */
    private void loadInstrument(String symbol, String exchange, String type, boolean isResubscription) throws IOException {
        ProfileListener profileListener = new IqFeedTask(this, symbol, exchange, type);

        if (isResubscription) {
            InstrumentEntry instrument = instruments.get(symbol);
            InstrumentInfo info = instrument.getInstrumentInfo();

            addInstrument(symbol, exchange, type, info, true);
        } else if (AppConfig.instrumentProfiles != null) {
            Map<String, InstrumentProfile> profiles = AppConfig.instrumentProfiles;

            if (profiles != null) {
                InstrumentProfile instrumentProfile = profiles.get(symbol);

                if (instrumentProfile != null) {
                    profileListener.onProfile(instrumentProfile);
                    return;
                }
            }
            profileListener.onDone();
        } else {
            ProfileLoader.requestProfile(symbol, profileListener);
        }
    }

    @Override
    public void unsubscribe(String symbol) {
        InstrumentEntry instrument = instruments.get(symbol);
        if (instrument == null) {
            throw new RuntimeException("Instrument not found " + symbol);
        }

        releaseSymbol(symbol);

        instruments.remove(symbol);

        instrumentListener.onInstrumentRemoved(symbol);
    }

    @Override
    public void sendOrder(OrderSendParameters orderSendParameters) {

    }

    @Override
    public void updateOrder(OrderUpdateParameters orderUpdateParameters) {
    }

    /**
     * For DXFEED and DXDEMO, trading is advertised through the IB provider. The delayed flag is a
     * supplier, so it reflects loginData once a login has stored it. Subscriptions are keyed by
     * symbol alone, with no exchange or type.
     */
    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        Layer1ApiProviderSupportedFeaturesBuilder builder = new Layer1ApiProviderSupportedFeaturesBuilder();

        if (providerType == ProviderType.DXFEED || providerType == ProviderType.DXDEMO) {
            builder.getTradingVia().add(ProviderType.IB.getProgrammaticName());
        }
        
        builder.setDelayed(() -> providerType == ProviderType.DXDEMO || (loginData != null && loginData.isDemo));
        builder.setExchangeUsedForSubscription(false);
        builder.setTypeUsedForSubscription(false);
        // Searches the configured profiles, or ProfileLoader's if none are configured. A profile
        // matches when its symbol or description, uppercased, starts with the query. The query
        // itself is not uppercased.
        builder.setLookupInfo(new SimpleLookupInfo() {
            @Override
            public List<LookupSubscribeInfo> get(SubscribeInfo si) {
                List<LookupSubscribeInfo> result = new ArrayList<>();

                Map<String, InstrumentProfile> profiles;

                if (AppConfig.instrumentProfiles != null) {
                    profiles = AppConfig.instrumentProfiles;
                } else {
                    profiles = ProfileLoader.getProfiles();
                }

                if (!profiles.isEmpty()) {
                    for (Map.Entry<String, InstrumentProfile> entry : profiles.entrySet()) {
                        String symbol = entry.getKey();
                        String description = entry.getValue().getDescription();

                        // Checked before matching, so the loop stops as soon as 10 matches are
                        // collected, taken in the map's iteration order.
                        if (result.size() == 10) {
                            break;
                        }

                        if (symbol.toUpperCase().startsWith(si.symbol) || description.toUpperCase().startsWith(si.symbol)) {
                            String fullDescription = symbol + " - " + description;

                            result.add(new LookupSubscribeInfo(symbol, null, null, fullDescription));
                        }
                    }
                    if (result.isEmpty()) {
                        // The trailing false marks these placeholder rows, which carry no symbol.
                        result.add(new LookupSubscribeInfo(null, null, null, "instrument not found", false));
                    }
                } else {
                    result.add(new LookupSubscribeInfo(null, null, null, "instruments are not available yet", false));
                }

                return result;
            }
        });

        return builder.build();
    }

    @Override
    public void login(LoginData loginData) {
        performLogin(loginData, false);
    }

    /**
     * The whole login runs on the executor. Login listeners are installed only on a first login,
     * not on a relogin. The profile preload at the end runs even when the token status caused a
     * failure report.
     */
    public void performLogin(LoginData loginData, boolean relogin) {
        executor.execute(() -> {
            if (!relogin) {
                installLoginListeners();
            }
            this.loginData = (DxFeedLoginData) loginData;

            String status;
            String address;

            if (AppConfig.customEndpoint == null) {
                TokenResponse token = requestToken();
                status = token.code;
                this.token = token.token;
                // The token is embedded in the connection address as "[login=entitle:<token>]"
                // after the server address.
                address = DxFeedUtils.getServerAddress(providerType, this.loginData.isDemo) + "[login=entitle:" + token.token + "]";
            } else {
                status = TokenStatus.OK.name();
                address = AppConfig.customEndpoint;
                // A custom endpoint skips the token fetch and is treated as status OK.
                token = "custom";
            }

            // Only OK and OK_FROM_CACHE lead to a connection; any other status goes to
            // reportLoginFailure.
            if (!status.equals(TokenStatus.OK.name()) && !status.equals(TokenStatus.OK_FROM_CACHE.name())) {
                reportLoginFailure(status);
            } else {
                connectFeed(address, relogin);
            }

            try {
                if (AppConfig.instrumentProfiles == null) {
                    // With no configured profiles, asks ProfileLoader for profiles with a null
                    // symbol and null listener.
                    ProfileLoader.requestProfile(null, null);
                }
            } catch (IOException e) {
                Log.info("IOException on getInstrumentProfile from static block", e);
            }
        });
    }

    /**
     * Maps token status names to admin callbacks. Any status not listed is passed through as the
     * message with reason UNKNOWN.
     */
    private void reportLoginFailure(String status) {
        if (status.equals(TokenStatus.CANNOT_REACH_TOKEN_SERVER.name())) {
            adminListener.onLoginFailed(LoginFailedReason.NO_INTERNET_CONNECTION, "Cannot establish connection to the server");
        } else if (status.equals(TokenStatus.INTERNAL_ERROR_LOCK.name())) {
            adminListener.onLoginFailed(LoginFailedReason.UNKNOWN, "Internal error lock occured");
        } else if (status.equals(TokenStatus.INVALID_CREDENTIALS.name())) {
            adminListener.onLoginFailed(LoginFailedReason.WRONG_CREDENTIALS, "Invalid credentials");
        } else if (status.equals(TokenStatus.NOT_ALLOWED_BY_LICENSE.name())) {
            adminListener.onLoginFailed(LoginFailedReason.UNKNOWN, "DxFeed provider is not allowed by your license");
        } else if (status.equals(TokenStatus.DUPLICATE_SESSION.name())) {
            adminListener.onConnectionLost(DisconnectionReason.FATAL, "Duplicate session");
        } else {
            adminListener.onLoginFailed(LoginFailedReason.UNKNOWN, status);
        }
    }

    /**
     * Closes any previous endpoint before connecting, so a relogin keeps one connection. Order
     * books built afterwards attach to the new feed, which is how replayState reconnects
     * instruments. Only a first login reports success.
     */
    private void connectFeed(String address, boolean repeatedLogIn) {
        if (endpoint != null) {
            endpoint.close();
        }

        endpoint = DxFeedUtils
                .createEndpoint()
                .connect(address);
        feed = endpoint.getFeed();

        if (!repeatedLogIn) {
            adminListener.onLoginSuccessful();
        }
    }

    private TokenResponse requestToken() {
        return DxFeedUtils.fetchToken(loginData);
    }

    /**
     * Builds the per-alias order book model and its four listeners. The order listener accumulates
     * sizes per level; modelChanged then pushes each changed level through the depth filter and
     * prunes empty ones. pips is read once here, and the alias must already be in instruments.
     */
    private void subscribeOrderBook(String alias, boolean isRecoonect) {
        InstrumentEntry instrument = instruments.get(alias);
        double pips = instrument.getInstrumentInfo().pips;
        DepthPatchFilter depthFilter = new DepthPatchFilter(instrument.depthTracker);

        DxFeedOrderBookModel orderBook = new DxFeedOrderBookModel();
        orderBook.setSymbol(alias);
        orderBook.setExecutor(executor);
        orderBook.addListener(new OrderBookModelListener() {
            // True on reconnect, so the first model change after a replay sends FreezeRequest
            // false. That lifts the freeze replayState sent for this alias.
            boolean pendingStatus = isRecoonect;

            @Override
            public void modelChanged(OrderBookModelListener.Change change) {
                Set<DxOrder> setOfChangedOrders = changedOrders.get(alias);
                Map<DxOrder, MarketState> orders = ordersBySymbol.get(alias);

                // Nothing has been recorded for this alias yet, or its state was released.
                if (setOfChangedOrders == null || orders == null) {
                    return;
                }

                for (DxOrder dxOrder : setOfChangedOrders) {
                    MarketState state = orders.get(dxOrder);
                    if (AppConfig.logRawData) {
                        onRawData("Order applied to chart " + dxOrder + " | size = " + state);
                    }

                    // Skipped once the alias's model has been released. The lock on the provider
                    // covers lastMarketTime and the depth filter update.
                    if (orderBookModels.get(alias) != null) {
                        synchronized (DxFeedProvider.this) {
                            lastMarketTime = state.timeNanos;
                        
                            depthFilter.onLevelUpdate(dxOrder.isBid(), dxOrder.getPrice(), (int) state.size);
                        }
                    }
                }

                // Pruning comes after the push, so a level that fell to 0 is first sent with size
                // 0 and then forgotten.
                removeEmptyLevels(orders);

                setOfChangedOrders.clear();

                if (pendingStatus) {
                    pendingStatus = false;
                    adminListener.onUserMessage(new DepthFreezeRelay.FreezeRequest(alias, false));
                }
            }

            // Keys are collected first and removed afterwards, because removing while iterating
            // entrySet would throw ConcurrentModificationException.
            private void removeEmptyLevels(Map<DxOrder, MarketState> orders) {
                List<DxOrder> listOfOrders = new ArrayList<>();

                for (Map.Entry<DxOrder, MarketState> entry : orders.entrySet()) {
                    if (entry.getValue().size == 0) {
                        listOfOrders.add(entry.getKey());
                    }
                }

                for (DxOrder order : listOfOrders) {
                    orders.remove(order);
                }
            }
        });

        //Level 3
        orderBook.addOrderChangeListener(new OrderChangeListener() {

            // Type 1 adds the order size to the level and type 2 subtracts it; any other type
            // stores size 0. Example: a level at 5 receiving type 1 with size 3 becomes 8, and
            // type 2 with size 8 brings it to 0.
            @Override
            public void change(int type, Order order) {
                if (order.getScope() == Scope.AGGREGATE) {
                    return;
                }

                // Aggregate orders return before this, but composite and regional ones are counted
                // toward latency even though they skip depth.
                recordEventTime(order.getTimeNanos());
                if (AppConfig.logRawData) {
                    onRawData("Order recieved from dxFeed (" + type + ")" + order);
                }

                if (order.getScope() == Scope.COMPOSITE || order.getScope() == Scope.REGIONAL) {
                    return;
                }

                Map<DxOrder, MarketState> orders = ordersBySymbol.get(alias);
                if (orders == null) {
                    orders = new HashMap<>();
                    ordersBySymbol.put(alias, orders);
                }

                // The key drops any symbol part after '&' and combines the price tick with the
                // side, so all orders at one price and side share one MarketState.
                DxOrder dxOrder = new DxOrder(order, pips);

                long sum = 0;

                MarketState orderState = orders.get(dxOrder);

                if (type == 1) {
                    sum = (orderState == null ? 0 : orderState.size) + order.getSize();
                } else if (type == 2) {
                    sum = (orderState == null ? 0 : orderState.size) - order.getSize();
                }

                // A negative total throws only while a model is registered for the symbol; after
                // release, it is stored as is.
                if (sum < 0 && orderBookModels.containsKey(dxOrder.getSymbol())) {
                    throw new RuntimeException("Should not happen. Something wrong with size = " + sum + " " + dxOrder);
                }

                orders.put(dxOrder, new MarketState(sum, order.getTimeNanos()));

                if (changedOrders.get(alias) == null) {
                    changedOrders.put(alias, new HashSet<DxFeedProvider.DxOrder>());
                }
                changedOrders.get(alias).add(dxOrder);
            }

        });

        orderBook.addTradeListener(new TimeAndSaleListener() {
            // Per-listener flags. plainSeen records that a trade for the plain symbol has arrived;
            // firstTick guards the one-time seeding below.
            private boolean plainSeen = false;
            private boolean firstTick = true;

            @Override
            public void onTimeAndSale(List<TimeAndSale> timeAndSaleList) {
                for (TimeAndSale tns : timeAndSaleList) {
                    recordEventTime(tns.getTimeNanos());

                    if (AppConfig.logRawData) {
                        onRawData("T&S recieved from dxFeed " + tns);
                    }

                    boolean consider = true;
                    String alias_ = tns.getEventSymbol();

                    // Suffixed symbols (see symbolVariants) are used, with the suffix removed,
                    // only until a trade for the plain symbol appears. After that, suffixed trades
                    // are dropped. Example: "ABC&Q" is taken as "ABC" until "ABC" itself trades.
                    if (alias_.contains("&")) {
                        if (plainSeen) {
                            consider = false;
                        } else {
                            alias_ = alias_.split("&")[0];
                        }
                    } else {
                        plainSeen = true;
                    }

                    if (!tns.isValidTick()) {
                        consider = false;
                    }

                    if (!consider) {
                        continue;
                    }

                    int price = priceToTicks(tns.getPrice(), alias_, pips);
                    int size = (int) tns.getSize();
                    boolean isBid;

                    // With no aggressor side, the side is inferred from the instrument's depth
                    // tracker at that price, which needs alias_ to be in instruments.
                    if (tns.getAggressorSide() == Side.UNDEFINED) {
                        isBid = instruments.get(alias_).depthTracker.isBidAggressor(price);

                    } else {
                        isBid = tns.getAggressorSide() == Side.BUY;
                    }

                    // Runs before onTrade, so any market-mode change reaches listeners ahead of
                    // the trade.
                    updateSession(alias_, tns.getTimeNanos());

                    boolean unpure = !tns.isValidTick();

                    // Uses the instrument captured when this order book was built, not a lookup by
                    // alias_.
                    boolean isInSpread = instrument.executionTracker.isExecutionStart(price, null, isBid, unpure);

                    if (size < 0) {
                        String msg = "onTrade Negative size " + alias_ + " " + price + " " + size;
                        final String eventAlias = alias_;
                        // The report is thrown on a separate thread so this loop continues. The
                        // size is then clamped to 0 before it is published.
                        new Thread(() -> {
                            throw new SeverityException("Inconsistent data registered for " + eventAlias, Severity.MINOR,
                                    new IllegalArgumentException(msg));
                        }).start();

                        size = 0;
                    }

                    dataListener.onTrade(alias_, price, size, new TradeInfo(unpure, isBid, isInSpread, false));

                    // Index and indicator feeds get one bid and one ask level at price 1 with size
                    // 1, pushed through the depth filter on their first trade.
                    if (firstTick && providerType.isDxFeedIndexesOrIndicators()) {
                        firstTick = false;

                        depthFilter.onLevelUpdate(true, 1, 1);
                        depthFilter.onLevelUpdate(false, 1, 1);
                    }
                }
            }

        });

        // Each composite order with a known side is serialized as a DxFeedBboEvent and sent to the
        // admin listener in a BboUserMessage; these orders never touch depth.
        orderBook.addCompositeOrdersListener(new CompositeOrdersListener() {

            @Override
            public void onCompositeOrders(List<Order> orders) {
                for (Order order : orders) {
                    if (AppConfig.logRawData) {
                        onRawData("Composite order recieved from dxFeed " + order);
                    }

                    int price = priceToTicks(order.getPrice(), alias, pips);

                    if (order.getOrderSide() != Side.UNDEFINED) {
                        boolean isBid = order.getOrderSide() == Side.BUY;

                        DxFeedBboEvent bboEvent = new DxFeedBboEvent(alias, isBid, price, order.getSize(), providerType);

                        adminListener.onUserMessage(
                                new BboUserMessage("DXFEED_BBO_EVENT.1", SerializationUtils.serialize(bboEvent)));
                    }
                }
            }

        });

        // All listeners are registered before the model is attached to the feed.
        orderBook.attach(feed);

        // Registered after attaching. modelChanged and the negative-size check test for this
        // entry.
        orderBookModels.put(alias, orderBook);
    }

    /**
     * Detaches and clears the model, closes any subscription and drops all order state for the
     * alias. Once the model entry is gone, a late modelChanged stops updating depth.
     */
    private void releaseSymbol(String alias) {
        DxFeedOrderBookModel orderBook = orderBookModels.get(alias);
        if (orderBook != null) {
            orderBook.detach(feed);
            orderBook.clear();
        }
        orderBookModels.remove(alias);

        DXFeedSubscription<MarketEvent> subscription = subscriptions.get(alias);
        if (subscription != null) {
            subscription.clear();
            subscription.close();
        }
        subscriptions.remove(alias);

        ordersBySymbol.remove(alias);
        changedOrders.remove(alias);
    }

    /**
     * Installs the factory's login and log listeners, the same pair for every provider instance. A
     * failure on the current token is handled on the executor. An expired token relogs, a
     * duplicate session only calls requestFeed, and any other failure disconnects and reports a
     * login failure.
     */
    private void installLoginListeners() {
        DxFeedLoginHandlerFactory.setLoginListener(new LoginListener() {
            @Override
            public void login(String token) {

            }

            @Override
            public void failed(String token, String exceptionMessage) {
                // With no token stored yet, failures for every token are handled.
                if (DxFeedProvider.this.token != null && !DxFeedProvider.this.token.equals(token)) {
                    return;
                }

                String lowerMessage = exceptionMessage.toLowerCase();

                Log.error("DxFeed login failed " + lowerMessage + ", submitting to executor");

                executor.submit(() -> {
                    Log.error("DxFeed login failed " + lowerMessage);
                    if (lowerMessage.contains("expired")) {
                        Log.info("dxFeed tryToRelogin " + lowerMessage);
                        relogin();
                    } else if (lowerMessage.contains("duplicate session")) {
                        Log.info("ignoring duplicate session");
                        loginData.requestFeed();
                    } else {
                        Log.warn("Removing token from cache as invalid and sending connection failure");
                        loginData.requestFeed();
                        endpoint.disconnectAndClear();
                        adminListener.onLoginFailed(LoginFailedReason.UNKNOWN, lowerMessage);
                    }
                });
            }
        });

        DxFeedLoginHandlerFactory.setLogListener(new LogListener() {
            @Override
            public void info(String msg) {
                if (isLoggable(msg)) {
                    Log.info(msg);
                }
            }
            @Override
            public void error(String msg) {
                if (isLoggable(msg)) {
                    Log.error(msg);
                }
            }
            // Messages containing "token" are dropped, keeping token text out of the log.
            private boolean isLoggable(String msg) {
                if (msg.contains("token")) {
                    return false;
                }

                return true;
            }
        });
    }

    /**
     * Queues the login and then the replay on the single-thread executor. The replay therefore
     * runs after connectFeed has replaced the feed, whether relogin was called from the executor
     * thread or another thread.
     */
    private void relogin() {
        loginData.requestFeed();
        performLogin(loginData, true);
        executor.execute(() -> replayState());
    }

    /**
     * For every alias with known levels, freezes depth and sends size 0 for each known and each
     * still-pending level, then empties both maps. It then resubscribes every instrument with
     * isResubscription set, so fresh order books attach to the new feed. Each new book's first
     * model change lifts its freeze.
     */
    private void replayState() {
        for (Map.Entry<String, Map<DxOrder, MarketState>> aliasEntry : ordersBySymbol.entrySet()) {
            String alias = aliasEntry.getKey();

            adminListener.onUserMessage(new DepthFreezeRelay.FreezeRequest(alias, true));
            for (DxOrder dxOrder : aliasEntry.getValue().keySet()) {
                dataListener.onDepth(alias, dxOrder.isBid(), dxOrder.getPrice(), 0);
            }
        }
        ordersBySymbol.clear();

        for (Map.Entry<String, Set<DxOrder>> entry : changedOrders.entrySet()) {
            String alias = entry.getKey();
            for (DxOrder dxOrder : entry.getValue()) {
                dataListener.onDepth(alias, dxOrder.isBid(), dxOrder.getPrice(), 0);
            }
        }
        changedOrders.clear();

        // loadInstrument puts entries back under keys that already exist. Replacing a value is not
        // a structural change to a HashMap, so this iteration continues without
        // ConcurrentModificationException.
        for (Map.Entry<String, InstrumentEntry> entry : instruments.entrySet()) {
            InstrumentInfo info = entry.getValue().getInstrumentInfo();
            try {
                loadInstrument(info.symbol, info.exchange, info.type, true);
            } catch (IOException e) {
                Log.error("ipf getting failed", e);
                instrumentListener.onInstrumentNotFound(info.symbol, info.exchange, info.type);
            }
        }
    }

    @Override
    public String getSource() {
        return sourceName();
    }

    public static String sourceName() {
        return "dxFeed";
    }

    /**
     * Disconnects and cancels the timer at once, while clearing the order book models is queued
     * behind any pending executor work. The appender is removed only if it was installed.
     */
    @Override
    public void close() {
        if (endpoint != null) {
            endpoint.disconnectAndClear();
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<String, DxFeedOrderBookModel> entry : orderBookModels.entrySet()) {
                    entry.getValue().clear();
                }
            }
        });

        if (!AppConfig.logAppenderDisabled) {
            Logger.getRootLogger().removeAppender((Appender) logAppender);
        }
    }

    /**
     * Returns the plain alias followed by three '&'-suffixed forms, matching the suffix handling
     * in the trade listener and in DxOrder.
     */
    public static String[] symbolVariants(final String alias) {
        return new String[] { alias, alias + "&K", alias + "&Q", alias + "&Z" };
    }

    /**
     * Message carrying a new subscription limit, applied by sendUserMessage.
     */
    public static class SubscriptionLimitMessage {
        final int subscriptionLimit;
        final ProviderType provider;

        public SubscriptionLimitMessage(int subscriptionLimit, ProviderType provider) {
            this.subscriptionLimit = subscriptionLimit;
            this.provider = provider;
        }
        public ProviderType getProvider() {
            return provider;
        }

    }

    /**
     * Request answered by sendUserMessage with the latency estimate from getLatencyNanos.
     */
    public static class ProviderInfoRequest {
        public final ProviderType provider;

        public ProviderInfoRequest(ProviderType provider) {
            this.provider = provider;
        }
    }

    /**
     * Messages of other types fall through to the superclass.
     */
    @Override
    public Object sendUserMessage(Object parameters) {
        if (parameters instanceof SubscriptionLimitMessage) {
            subscriptionLimit = ((SubscriptionLimitMessage) parameters).subscriptionLimit;

            return null;
        } else if (parameters instanceof ProviderInfoRequest) {
            return getLatencyNanos();
        } else {
            return super.sendUserMessage(parameters);
        }
    }

    /**
     * Stores the time and advances the index modulo 50, so after slot 49 the next write goes to
     * slot 0.
     */
    private void recordEventTime(long timeNanos) {
        this.latencySamples[sampleIndex] = timeNanos;
        sampleIndex = ++sampleIndex % latencySamples.length;
    }

    /**
     * Sorts a copy of the samples and subtracts element 25, the upper middle of 50, from the
     * current time. Unwritten slots are 0 and sort first. Example: after 30 events, element 25 is
     * the sixth smallest real sample. A non-demo login returns 0, and loginData must already be
     * set.
     */
    private Object getLatencyNanos() {
        long[] latencySamplesCopy = Arrays.copyOf(latencySamples, latencySamples.length);

        Arrays.sort(latencySamplesCopy);
        long latency = NanoClock.currentTimeNanos() - latencySamplesCopy[latencySamples.length / 2];

        return loginData.isDemo ? latency : 0L;
    }

    /**
     * Level key built from the symbol before any '&', the price in ticks and whether the side is
     * BUY. Any side other than BUY counts as not bid.
     */
    static class DxOrder {
        private String symbol;
        private int price;
        private boolean bid;

        public DxOrder(Order order, double pips) {
            this.symbol = order.getEventSymbol().split("&")[0];
            this.price = priceToTicks(order.getPrice(), symbol, pips);
            this.bid = order.getOrderSide().equals(Side.BUY);
        }

        private String getSymbol() {
            return symbol;
        }

        private int getPrice() {
            return price;
        }

        private boolean isBid() {
            return bid;
        }

        @Override
        public String toString() {
            return "DxOrder [symbol=" + symbol + ", price=" + price + ", bid=" + bid + "]";
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
            result = prime * result + (bid ? 1231 : 1237);
            result = prime * result + price;
            result = prime * result + ((symbol == null) ? 0 : symbol.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            DxOrder other = (DxOrder) obj;
            if (bid != other.bid) {
                return false;
            }
            if (price != other.price) {
                return false;
            }
            if (symbol == null) {
                if (other.symbol != null) {
                    return false;
                }
            } else if (!symbol.equals(other.symbol)) {
                return false;
            }
            return true;
        }

    }

    /**
     * Accumulated size and latest event time for one level. The order listener replaces the whole
     * object on each change instead of mutating it.
     */
    static class MarketState {
        private long size;
        private long timeNanos;

        public MarketState(long size, long timeNanos) {
            this.size = size;
            this.timeNanos = timeNanos;
        }

        @Override
        public String toString() {
            return "MarketState [size=" + size + ", time=" + timeNanos + "]";
        }
    }
}

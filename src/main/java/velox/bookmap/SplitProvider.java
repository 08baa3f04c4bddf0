/*
 * Combines two upstream providers into one Layer1ApiProvider, forwarding each call to one or both
 * of them and merging their admin events under a single lock. connectProviders builds a fresh pair
 * and attaches to each a ProviderAdminListener tagged primary or secondary. Those listeners set
 * the login flags and per-provider reasons, and updateConnectionStatus turns the two reasons into
 * one reported state. A login failure replaces the pair, so later calls go to the new instances.
 */
package velox.bookmap;

import java.util.function.Supplier;

import org.apache.commons.lang3.ObjectUtils;

import quickfix.RuntimeError;

import velox.api.layer1.Layer1ApiAdminAdapter;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.ListenableHelper;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.DisconnectionReason;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.LoginFailedReason;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.layers.Layer1ApiUpstreamRelay;

/**
 * Directs different aspects of providing functionality to primary and secondary upstream providers.<br><br>
 *
 * When instantiating this provider, instances of {@link PrimaryProvider} and {@link SecondaryProvider} are created via their suppliers.<br>
 * {@link PrimaryProvider} handles subscriptions, price formatting, current time and most of the supported features.<br>
 * {@link SecondaryProvider} handles orders. User messages go to both providers, and at most one of them may respond.<br><br>
 *
 * Both providers must report login success for {@link SplitProvider} to report it.
 * If login fails, both providers are recreated and the failure is reported once.<br><br>
 *
 * Connection status changes of both providers are merged. Once a terminal reason (fatal or simultaneous login)
 * has been reported, further status changes are ignored. A connection loss before both providers logged in is reported as a login failure.<br>
 */
public final class SplitProvider extends Layer1ApiUpstreamRelay implements Layer1ApiProvider {

    private final Supplier<PrimaryProvider> primarySupplier;
    private final Supplier<SecondaryProvider> secondarySupplier;

    private PrimaryProvider primary;
    private SecondaryProvider secondary;

    /**
     * The last loss reason each provider reported, null while that provider is connected.
     */
    private DisconnectionReason primaryReason;
    private DisconnectionReason secondaryReason;

    /**
     * The reason last reported upstream; it stays non-null from a reported loss until the next
     * reported restore or a rebuild of the pair.
     */
    private DisconnectionReason terminalReason;

    private boolean primaryLoggedIn;
    private boolean secondaryLoggedIn;

    /**
     * Guards the status fields; every ProviderAdminListener callback and onLoginFailed synchronize
     * on it.
     */
    private Object lock = new Object();

    /**
     * Forwards admin events of one of the providers to {@link SplitProvider} under its lock
     */
    final class ProviderAdminListener implements Layer1ApiAdminAdapter {
        
        private final boolean isPrimary;
        private SplitProvider owner;

        public ProviderAdminListener(boolean isPrimary) {
            owner = SplitProvider.this;
            this.isPrimary = isPrimary;
        }

        @Override
        public final void onConnectionLost(DisconnectionReason reason, String message) {
            synchronized (owner.lock) {
                owner.onProviderConnectionLost(isPrimary, reason, message);
            }
        }

        @Override
        public final void onConnectionRestored() {
            synchronized (owner.lock) {
                owner.onProviderConnectionRestored(isPrimary);
            }
        }

        @Override
        public final void onLoginSuccessful() {
            synchronized (owner.lock) {
                owner.onProviderLoginSuccessful(isPrimary);
            }
        }

    }

    /**
     * True after the first login failure since the last login call; it suppresses further failure
     * reports and any later success report.
     */
    private boolean loginFailed;

    public SplitProvider(Supplier<PrimaryProvider> primarySupplier, Supplier<SecondaryProvider> secondarySupplier) {
        this.primarySupplier = primarySupplier;
        this.secondarySupplier = secondarySupplier;
        connectProviders();
    }

    /**
     * Old instances are closed on a helper thread that is joined, so the caller waits for both
     * closes before the state is reset.
     */
    private void connectProviders() {
        if (primary != null) {
            runInThread(primary::close);
        }
        if (secondary != null) {
            runInThread(secondary::close);
        }

        primaryReason = null;
        secondaryReason = null;
        terminalReason = null;

        primaryLoggedIn = false;
        secondaryLoggedIn = false;

        primary = primarySupplier.get();
        secondary = secondarySupplier.get();

        // Tagging each listener lets status changes be attributed to one provider.
        primary.addListener(new ProviderAdminListener(true));
        secondary.addListener(new ProviderAdminListener(false));

        // Registers this relay as listener on both providers; login failures reach onLoginFailed
        // this way, while the overrides below that ignore events keep raw success and connection
        // events from passing upstream unmerged.
        ListenableHelper.addListeners(primary, this);
        ListenableHelper.addListeners(secondary, this);

        // Gives the secondary provider a reference to this splitter through a user message.
        secondary.sendUserMessage(this);
    }

    /**
     * An interrupted wait is retried until the join succeeds, and the interrupt flag is restored
     * afterwards so it is not lost.
     */
    private static void runInThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.start();
        boolean interrupted = false;
        boolean joined = false;
        while (!joined) {
            try {
                thread.join();
                joined = true;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public final void subscribe(SubscribeInfo subscribeInfo) {
        primary.subscribe(subscribeInfo);
    }

    @Override
    public final void unsubscribe(String alias) {
        primary.unsubscribe(alias);
    }

    @Override
    public final String formatPrice(String alias, double price) {
        return primary.formatPrice(alias, price);
    }

    @Override
    public final void sendOrder(OrderSendParameters orderSendParameters) {
        secondary.sendOrder(orderSendParameters);
    }

    @Override
    public final void updateOrder(OrderUpdateParameters orderUpdateParameters) {
        secondary.updateOrder(orderUpdateParameters);
    }

    @Override
    public final Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        // Starts from the secondary's features and overwrites the listed fields with the primary's
        // values; every other field keeps the secondary's value.
        Layer1ApiProviderSupportedFeatures primarySF = primary.getSupportedFeatures();
        Layer1ApiProviderSupportedFeatures secondarySF = secondary.getSupportedFeatures();
        return secondarySF.toBuilder()
                .setTradingVia(primarySF.tradingVia)
                .setMarketMode(primarySF.marketMode)
                .setTradingStartKnown(primarySF.tradingStartKnown)
                .setKnownInstruments(primarySF.knownInstruments)
                .setExchangeUsedForSubscription(primarySF.exchangeUsedForSubscription)
                .setTypeUsedForSubscription(primarySF.typeUsedForSubscription)
                .setPipsFunction(primarySF.pipsFunction)
                .setSizeMultiplierFunction(primarySF.sizeMultiplierFunction)
                .setHistoricalDataInfo(primarySF.historicalDataInfo)
                .setLookupInfo(primarySF.lookupInfo)
                .build();
    }

    @Override
    public final void login(LoginData loginData) {
        // Only a SplitLoginData is accepted; any other LoginData makes the cast throw
        // ClassCastException.
        SplitLoginData splitData = (SplitLoginData)loginData;
        // Clearing the flag lets this login attempt report a success or a failure again.
        this.loginFailed = false;
        primary.login(splitData.primaryLoginData);
        secondary.login(splitData.secondaryLoginData);
    }

    @Override
    public final long getCurrentTime() {
        return primary.getCurrentTime();
    }

    @Override
    public final String getSource() {
        return primary.getSource() + "/" + secondary.getSource();
    }

    @Override
    public final Object sendUserMessage(Object data) {
        // AliasHolder messages go only to the secondary provider.
        Object fromPrimary = data instanceof AliasHolder ? null : primary.sendUserMessage(data);
        Object fromSecondary = secondary.sendUserMessage(data);
        // When both providers answer, this throws; otherwise the single non-null answer is
        // returned, or null when neither answers.
        if (fromPrimary != null && fromSecondary != null) {
            throw new RuntimeError("Both providers responded to user message, can't merge responses");
        }
        return ObjectUtils.firstNonNull(fromPrimary, fromSecondary);
    }

    @Override
    public final void close() {
        super.close();
        primary.close();
        secondary.close();
    }

    @Override
    public final void onLoginFailed(LoginFailedReason reason, String loginReply) {
        Log.info("Splitter onLoginFailed " + reason + " " + loginReply);
        // The lock is taken here because failures do not pass through ProviderAdminListener; it is
        // reentrant, so the call from propagateConnectionLost, which already holds it, proceeds.
        synchronized (lock) {
            if (!loginFailed) {
                loginFailed = true;
                // The pair is replaced before the failure goes upstream, so a retried login
                // reaches new providers.
                connectProviders();
                super.onLoginFailed(reason, loginReply);
            }
        }
    }

    public final void onProviderLoginSuccessful(boolean isPrimary) {
        Log.info("Splitter onLoginSuccessful " + isPrimary);
        // Successes after a failure are dropped; the upstream success is sent once both flags are
        // set, in either arrival order.
        if (!loginFailed) {
            if (isPrimary) {
                primaryLoggedIn = true;
            } else {
                secondaryLoggedIn = true;
            }
            if (primaryLoggedIn && secondaryLoggedIn) {
                super.onLoginSuccessful();
            }
        }
    }

    /**
     * Raw provider events are ignored here because the tagged ProviderAdminListener handles them.
     */
    @Override
    public final void onLoginSuccessful() {
        // ignore
    }

    @Override
    public final void onConnectionLost(DisconnectionReason reason, String message) {
        // ignore
    }

    @Override
    public final void onConnectionRestored() {
        // ignore
    }

    public final void onProviderConnectionLost(boolean isPrimary, DisconnectionReason reason, String message) {
        Log.info("Splitter onConnectionLost " + isPrimary + " " + reason + " " + message);
        if (isPrimary) {
            this.primaryReason = reason;
        } else {
            this.secondaryReason = reason;
        }
        updateConnectionStatus(message);
    }

    public final void onProviderConnectionRestored(boolean isPrimary) {
        Log.info("Splitter onConnectionRestored " + isPrimary);
        if (isPrimary) {
            this.primaryReason = null;
        } else {
            this.secondaryReason = null;
        }
        updateConnectionStatus(null);
    }

    private void updateConnectionStatus(String message) {
        // After a FATAL or SIMULTANEOUS_LOGIN report, nothing more is sent until connectProviders
        // resets terminalReason.
        if (isTerminalReason(terminalReason)) {
            Log.info("Ignoring connection statuses change, as terminal state was reported before");
            return;
        }
        boolean secondaryFatal = isTerminalReason(secondaryReason);
        boolean primaryFatal = isTerminalReason(primaryReason);
        // A terminal reason from either side is reported at once, with the secondary's reason
        // taking precedence when both are terminal.
        if (secondaryFatal || primaryFatal) {
            propagateConnectionLost(secondaryFatal ? secondaryReason : primaryReason, message);
        } else {
            boolean hasTerminalReason = terminalReason != null;
            boolean hasDisconnect = secondaryReason != null || primaryReason != null;
            // Only transitions are reported. For example, when the primary drops with a
            // non-terminal reason while terminalReason is null, the loss is reported; a later drop
            // of the secondary changes nothing; and a restore is reported only when both reasons
            // are null again.
            if (hasTerminalReason != hasDisconnect) {
                if (hasDisconnect) { // disconnected
                    // The primary's reason is preferred when both providers are down.
                    propagateConnectionLost(ObjectUtils.firstNonNull(primaryReason, secondaryReason), message);
                } else { // reconnected
                    terminalReason = null;
                    super.onConnectionRestored();
                }
            }
        }

    }

    private void propagateConnectionLost(DisconnectionReason reason, String message) {
        // Before both logins have succeeded, a loss becomes a FATAL login failure, which rebuilds
        // the pair.
        if (primaryLoggedIn && secondaryLoggedIn) {
            terminalReason = reason;
            super.onConnectionLost(terminalReason, message);
        } else {
            // no connection was established yet
            onLoginFailed(LoginFailedReason.FATAL, message);
        }
    }

    private static boolean isTerminalReason(DisconnectionReason reason) {
        return reason == DisconnectionReason.FATAL || reason == DisconnectionReason.SIMULTANEOUS_LOGIN;
    }

}

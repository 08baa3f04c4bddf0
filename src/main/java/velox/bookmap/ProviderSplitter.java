/*
 * Presents two providers as one. Market data calls (subscribe, unsubscribe, price formatting,
 * current time) go to the first provider, orders go to the second, and user messages go to one or
 * both. Both providers are built from suppliers and rebuilt after the first login failure of an
 * attempt. Login success and connection status from the two sides are merged under stateLock, so
 * upstream sees one login once both succeed and only transitions of the combined connection state.
 * A fatal disconnection is reported once and then blocks further status changes until the
 * providers are rebuilt.
 */
package velox.bookmap;

import java.util.function.Supplier;

import org.apache.commons.lang3.ObjectUtils;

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

public class ProviderSplitter extends Layer1ApiUpstreamRelay implements Layer1ApiProvider {

    /**
     * Called again on every rebuild, so each handled login failure replaces both providers with
     * fresh instances.
     */
    private final Supplier<FullLayer1ApiProvider> firstProviderSupplier;
    private final Supplier<TradingProvider> secondProviderSupplier;

    private FullLayer1ApiProvider firstProvider;
    private TradingProvider secondProvider;

    /**
     * Per-side reason for the current loss, null while that side is connected.
     */
    private DisconnectionReason firstDisconnectionReason;
    private DisconnectionReason secondDisconnectionReason;
    /**
     * Reason last sent upstream, null while upstream considers the connection up. A fatal value
     * freezes status reporting until connectProviders clears it.
     */
    private DisconnectionReason terminalDisconnectionReason;

    /**
     * Set per side on login success and cleared on rebuild. Both must be true before upstream
     * hears of a login, and they also decide whether a loss counts as a login failure.
     */
    private boolean firstLoggedIn;
    private boolean secondLoggedIn;
    /**
     * True after the first failure of a login attempt and cleared only by login, so later failures
     * and successes in the same attempt are ignored.
     */
    private boolean loginFailed;

    /**
     * Guards all the status fields above; every listener callback and onLoginFailed take it.
     */
    private Object stateLock = new Object();

    /**
     * Registered on each provider with a side flag, so status callbacks reach the onProvider
     * methods knowing which provider sent them.
     */
    class ProviderListener implements Layer1ApiAdminAdapter {
        private final boolean isFirst;

        public ProviderListener(boolean isFirst) {
            this.isFirst = isFirst;
        }

        @Override
        public void onConnectionLost(DisconnectionReason reason, String message) {
            synchronized (stateLock) {
                onProviderConnectionLost(isFirst, reason, message);
            }
        }

        @Override
        public void onConnectionRestored() {
            synchronized (stateLock) {
                onProviderConnectionRestored(isFirst);
            }
        }

        @Override
        public void onLoginSuccessful() {
            synchronized (stateLock) {
                onProviderLoginSuccessful(isFirst);
            }
        }
    }

    public ProviderSplitter(
            Supplier<FullLayer1ApiProvider> firstProviderSupplier,
            Supplier<TradingProvider> secondProviderSupplier) {
        this.firstProviderSupplier = firstProviderSupplier;
        this.secondProviderSupplier = secondProviderSupplier;

        connectProviders();
    }

    /**
     * Closes any old providers, each through runAndWait, and resets per-attempt state except
     * loginFailed. It then builds and wires new providers.
     */
    private void connectProviders() {
        if (firstProvider != null) {
            runAndWait(firstProvider::close);
        }
        if (secondProvider != null) {
            runAndWait(secondProvider::close);
        }
        firstDisconnectionReason = null;
        secondDisconnectionReason = null;
        terminalDisconnectionReason = null;
        firstLoggedIn = false;
        secondLoggedIn = false;
        firstProvider = firstProviderSupplier.get();
        secondProvider = secondProviderSupplier.get();
        firstProvider.addListener(new ProviderListener(true));
        secondProvider.addListener(new ProviderListener(false));
        // Besides the side-tagged status listener, this relay itself is attached to both
        // providers. Its own login-success and connection overrides are empty, so only the merged
        // state goes upstream.
        ListenableHelper.addListeners(firstProvider, this);
        ListenableHelper.addListeners(secondProvider, this);
        secondProvider.sendUserMessage(this);
    }

    /**
     * Runs r on a new thread and waits for it to finish. An interrupt does not cut the wait short;
     * it is remembered and restored on the calling thread afterwards.
     */
    public void runAndWait(Runnable r) {
        Thread t = new Thread(r);
        t.start();
        boolean interrupted = false;
        boolean finished = false;
        while(!finished) {
            try {
                t.join();
                finished = true;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Market data requests all go to the first provider.
     */
    @Override
    public void subscribe(SubscribeInfo subscribeInfo) {
        firstProvider.subscribe(subscribeInfo);
    }

    @Override
    public void unsubscribe(String fullInstrumentAlias) {
        firstProvider.unsubscribe(fullInstrumentAlias);
    }

    @Override
    public String formatPrice(String fullInstrumentAlias, double price) {
        return firstProvider.formatPrice(fullInstrumentAlias, price);
    }

    /**
     * Orders and order updates go only to the second provider.
     */
    @Override
    public void sendOrder(OrderSendParameters orderSendParameters) {
        secondProvider.sendOrder(orderSendParameters);
    }

    @Override
    public void updateOrder(OrderUpdateParameters orderUpdateParameters) {
        secondProvider.updateOrder(orderUpdateParameters);
    }

    /**
     * Starts from the trading provider's features and replaces the data-related fields with the
     * first provider's values: routing, market mode, known instruments, subscription key rules,
     * pips and size functions, history and lookup.
     */
    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        Layer1ApiProviderSupportedFeatures firstFeatures = firstProvider.getSupportedFeatures();
        Layer1ApiProviderSupportedFeatures secondFeatures = secondProvider.getSupportedFeatures();
        return secondFeatures.toBuilder()
                // Take these fields from first provider:
                .setTradingVia(firstFeatures.tradingVia)
                .setMarketMode(firstFeatures.marketMode)
                .setTradingStartKnown(firstFeatures.tradingStartKnown)
                .setKnownInstruments(firstFeatures.knownInstruments)
                .setExchangeUsedForSubscription(firstFeatures.exchangeUsedForSubscription)
                .setTypeUsedForSubscription(firstFeatures.typeUsedForSubscription)
                .setPipsFunction(firstFeatures.pipsFunction)
                .setSizeMultiplierFunction(firstFeatures.sizeMultiplierFunction)
                .setHistoricalDataInfo(firstFeatures.historicalDataInfo)
                .setLookupInfo(firstFeatures.lookupInfo)
                .build();
    }

    @Override
    public void login(LoginData loginData) {
        // Expects a LoginDataPair, and each provider gets its own half. Clearing loginFailed lets
        // this attempt report its own failure.
        LoginDataPair dataPair = (LoginDataPair) loginData;
        this.loginFailed = false;

        firstProvider.login(dataPair.firstData);
        secondProvider.login(dataPair.secondData);
    }

    @Override
    public long getCurrentTime() {
        return firstProvider.getCurrentTime();
    }

    @Override
    public String getSource() {
        return firstProvider.getSource() + '/' + secondProvider.getSource();
    }

    @Override
    public Object sendUserMessage(Object data) {
        Object responseFromFirst = null;

        // AliasHolder messages skip the first provider and go only to the second; all others go to
        // both.
        if (!(data instanceof AliasHolder)) {
            responseFromFirst = firstProvider.sendUserMessage(data);
        }

        Object responseFromSecond = secondProvider.sendUserMessage(data);

        // At most one side may answer. Two non-null responses throw; otherwise the non-null one,
        // or null, is returned.
        if (responseFromFirst != null && responseFromSecond != null) {
            throw new RuntimeException("Both providers responded to user message, can't merge responses");
        }

        return ObjectUtils.firstNonNull(responseFromFirst, responseFromSecond);
    }

    @Override
    public void close() {
        super.close();
        firstProvider.close();
        secondProvider.close();
    }

    @Override
    public void onLoginFailed(LoginFailedReason reason, String message) {

        Log.info("Splitter onLoginFailed " + reason + " " + message);
        // Only the first failure per login attempt is handled: the providers are rebuilt before
        // upstream hears of it, and a later failure from the other side is dropped. This is
        // reentrant, since propagateConnectionLost calls it while already holding stateLock.
        synchronized (stateLock) {
            if (!loginFailed) {
                loginFailed = true;
                connectProviders();
                super.onLoginFailed(reason, message);
            }
        }
    }

    public void onProviderLoginSuccessful(boolean first) {
        Log.info("Splitter onLoginSuccessful " + first);
        // For example, if the first side succeeds, firstLoggedIn becomes true and nothing is sent.
        // When the second then succeeds, both are true and upstream gets one login success. After
        // a failure in this attempt, successes are ignored.
        if(!loginFailed) {
            if (first) {
                firstLoggedIn = true;
            } else {
                secondLoggedIn = true;
            }
            if (firstLoggedIn && secondLoggedIn) {
                super.onLoginSuccessful();
            }
        }
    }

    @Override
    public void onLoginSuccessful() {
        // Login is reported in onProviderLoginSuccessful
    }

    @Override
    public void onConnectionLost(DisconnectionReason reason, String message) {
        // Connection lost is reported in onProviderConnectionLost
    }

    @Override
    public void onConnectionRestored() {
        // Connection restored is reported in onProviderConnectionRestored
    }

    public void onProviderConnectionLost(boolean firstProvider, DisconnectionReason reason, String message) {
        Log.info("Splitter onConnectionLost " + firstProvider + " " + reason + " " + message);
        // Records only this side's reason; the combined decision is made in
        // updateConnectionStatus.
        if (firstProvider) {
            this.firstDisconnectionReason = reason;
        } else {
            this.secondDisconnectionReason = reason;
        }
        updateConnectionStatus(message);
    }

    public void onProviderConnectionRestored(boolean firstProvider) {
        Log.info("Splitter onConnectionRestored " + firstProvider);
        if (firstProvider) {
            this.firstDisconnectionReason = null;
        } else {
            this.secondDisconnectionReason = null;
        }
        updateConnectionStatus(null);
    }

    private void updateConnectionStatus(String message) {
        // Once a fatal reason has been sent upstream, every later change is a no-op.
        if (isFatalReason(this.terminalDisconnectionReason)) {
            Log.info("Ignoring connection statuses change, as terminal state was reported before");
            return;
        }

        boolean secondFatal = isFatalReason(this.secondDisconnectionReason);
        boolean firstFatal = isFatalReason(this.firstDisconnectionReason);

        // A fatal reason on either side wins, with the second provider's taking precedence when
        // both are fatal. It is propagated even if a loss was already reported.
        if (secondFatal || firstFatal) {
            DisconnectionReason fatalReason = secondFatal ? this.secondDisconnectionReason : this.firstDisconnectionReason;
            propagateConnectionLost(fatalReason, message);
            return;
        }

        // Otherwise only transitions are reported. If the first side drops with a non-fatal
        // reason, propagated is false and now is true, so a loss is sent. If the second then drops
        // too, both are true and nothing is sent. If the first returns, the state is still lost
        // and nothing is sent. When the second returns, now is false, so restored is sent.
        boolean connectionLostPropagated = this.terminalDisconnectionReason != null;
        boolean connectionLostNow = this.secondDisconnectionReason != null || this.firstDisconnectionReason != null;

        if (connectionLostPropagated == connectionLostNow) {
            // no change
            return;
        }

        if (connectionLostNow) {
            // The first provider's reason is preferred when both sides are down.
            DisconnectionReason reason = ObjectUtils.firstNonNull(this.firstDisconnectionReason, this.secondDisconnectionReason);
            propagateConnectionLost(reason, message);
        } else {
            this.terminalDisconnectionReason = null;
            super.onConnectionRestored();
        }
    }

    public void propagateConnectionLost(DisconnectionReason reason, String message) {
        // A loss before both sides have logged in is reported as a FATAL login failure, which also
        // rebuilds the providers and leaves terminalDisconnectionReason unset.
        if (!firstLoggedIn || !secondLoggedIn) {
            onLoginFailed(LoginFailedReason.FATAL, message);
            return;
        }
        this.terminalDisconnectionReason = reason;
        super.onConnectionLost(terminalDisconnectionReason, message);
    }

    private boolean isFatalReason(DisconnectionReason reason) {
        // Null, meaning connected, is not fatal.
        return reason == DisconnectionReason.FATAL
                || reason == DisconnectionReason.SIMULTANEOUS_LOGIN;
    }

}

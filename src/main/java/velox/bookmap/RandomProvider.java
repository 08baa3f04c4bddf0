/*
 * Layer1 provider that needs no login and serves generated data. Each subscribed alias gets a
 * registered instrument and a running RandomFeed, kept in feeds. The feed reports through the
 * public fire methods, which forward to every registered listener and tick an optional event
 * counter. Unsubscribing or closing shuts the feed down and reports the instrument as removed, and
 * order calls are ignored.
 */
package velox.bookmap;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeaturesBuilder;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.data.TradeInfo;

public class RandomProvider extends AbstractLayer1Provider {

    /**
     * Maps each alias to its running feed. An alias present here is treated as already subscribed.
     */
    private Map<String, RandomFeed> feeds = new ConcurrentHashMap<>();

    /**
     * Created only when AppConfig.countEvents is set. Otherwise it is null and countEvent does
     * nothing. Its callback logs each count it reports.
     */
    private final FrequencyCounter eventCounter = AppConfig.countEvents ?
            new FrequencyCounter(1000, count -> Log.info("Events generated per second: " + count)) : null;

    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        Layer1ApiProviderSupportedFeaturesBuilder builder = new Layer1ApiProviderSupportedFeaturesBuilder();
        // Subscriptions are declared to depend on the symbol alone, which matches feeds being
        // keyed by alias.
        builder.setExchangeUsedForSubscription(false);
        builder.setTypeUsedForSubscription(false);
        return builder.build();
    }

    @Override
    public void login(LoginData loginData) {
        // Random feed does not require login
        for(Layer1ApiAdminListener listener : adminListeners) {
            listener.onLoginSuccessful();
        }
    }

    @Override
    public String getSource() {
        return "Random data source";
    }

    @Override
    public void close() {
        // Iterates over a copy of the keys because unsubscribe removes entries from feeds during
        // the loop.
        Set<String> feedsCopy = new HashSet<>(feeds.keySet());
        for(String alias : feedsCopy) {
            unsubscribe(alias);
        }
    }

    @Override
    public void subscribe(SubscribeInfo subscribeInfo) {
        String alias = subscribeInfo.symbol;
        String exchange = subscribeInfo.exchange;
        String type = subscribeInfo.type;

        // A repeat subscribe for a running alias only notifies listeners and starts nothing.
        if(feeds.containsKey(alias)) {
            for(Layer1ApiInstrumentListener listener : instrumentListeners) {
                listener.onInstrumentAlreadySubscribed(alias, exchange, type);
            }
            return;
        }

        // An empty symbol is reported as not found, and any other symbol is accepted.
        if(alias.isEmpty()) {
            for(Layer1ApiInstrumentListener listener : instrumentListeners) {
                listener.onInstrumentNotFound(alias, exchange, type);
            }
        } else {
            // The numeric instrument parameters are the same for every symbol, while exchange and
            // type are copied from the request as given.
            InstrumentInfo instrumentInfo = new InstrumentInfo(alias, exchange, type, 0.1, 1, null, false);
            InstrumentEntry entry = new InstrumentEntry(alias, instrumentInfo);
            instruments.put(alias, entry);

            fireInstrumentAdded(alias, instrumentInfo);
            startFeed(instrumentInfo);
        }
    }

    @Override
    public void unsubscribe(String alias) {
        stopFeed(alias);
    }

    @Override
    public void sendOrder(OrderSendParameters orderSendParameters) {
        // Random feed does not support trading
    }

    @Override
    public void updateOrder(OrderUpdateParameters orderUpdateParameters) {
        // Random feed does not support trading
    }

    public void fireTrade(String alias, double price, int size, TradeInfo tradeInfo) {
        for(Layer1ApiDataListener listener : dataListeners) {
            listener.onTrade(alias, price, size, tradeInfo);
        }
        countEvent();
    }

    public void fireDepth(String alias, boolean isBid, int price, int size) {
        for(Layer1ApiDataListener listener : dataListeners) {
            listener.onDepth(alias, isBid, price, size);
        }
        countEvent();
    }

    public void fireInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        for(Layer1ApiInstrumentListener listener : instrumentListeners) {
            listener.onInstrumentAdded(alias, instrumentInfo);
        }
        countEvent();
    }

    public void fireInstrumentRemoved(String alias) {
        for(Layer1ApiInstrumentListener listener : instrumentListeners) {
            listener.onInstrumentRemoved(alias);
        }
        countEvent();
    }

    public void countEvent() {
        if(eventCounter != null) {
            // tick runs under the counter's lock, so calls arriving from different threads through
            // the fire methods do not interleave.
            synchronized (eventCounter) {
                eventCounter.tick();
            }
        }
    }

    private void startFeed(InstrumentInfo instrument) {
        RandomFeed feed = new RandomFeed(this, instrument);

        if(AppConfig.countEvents) {
            feed.prepare(0);
        }

        feed.start();
        // The feed is started before it is stored. If the alias already held a feed, put has
        // replaced it and the call ends with IllegalStateException.
        if(feeds.put(instrument.symbol, feed) != null) {
            throw new IllegalStateException("Symbol " + instrument.symbol + " already registered");
        }
    }

    private void stopFeed(String alias) {
        // Unknown aliases are ignored: nothing is shut down and no removal event fires.
        RandomFeed feed = feeds.remove(alias);
        if(feed != null) {
            feed.shutdown();
            fireInstrumentRemoved(alias);
        }
    }

    @Override
    public Object sendUserMessage(Object data) {
        // When AppState.PathState.enabled is set, a DxFeedProvider subscription-limit message is
        // answered with null and a provider-info request with 0L. Everything else goes to the base
        // class.
        if (AppState.PathState.enabled) {
            if (data instanceof DxFeedProvider.SubscriptionLimitMessage) {
                return null;
            } else if (data instanceof DxFeedProvider.ProviderInfoRequest) {
                return 0L;
            }
        }

        return super.sendUserMessage(data);
    }
}

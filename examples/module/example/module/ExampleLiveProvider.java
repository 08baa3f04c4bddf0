package example.module;

import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import velox.api.layer0.annotations.Layer0LiveModule;
import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.Layer1ApiBasicListenable;
import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.annotations.Layer1ApiVersion;
import velox.api.layer1.annotations.Layer1ApiVersionValue;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeaturesBuilder;
import velox.api.layer1.data.LoginData;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OrderUpdateParameters;
import velox.api.layer1.data.SubscribeInfo;
import velox.api.layer1.data.TradeInfo;

/** A live feed: any symbol subscribed gets a book around 4000 (tick 0.25) and a trade every 200 ms. */
@Layer0LiveModule(fullName = "Example live feed", shortName = "EX")
@Layer1ApiVersion(Layer1ApiVersionValue.VERSION2)
public class ExampleLiveProvider extends Layer1ApiBasicListenable implements Layer1ApiProvider {
    private final Timer timer = new Timer("example feed", true);
    private final Map<String, TimerTask> feeds = new ConcurrentHashMap<>();
    private final Random random = new Random();

    @Override
    public void login(LoginData loginData) {
        adminListeners.forEach(Layer1ApiAdminListener::onLoginSuccessful);
    }

    @Override
    public void subscribe(SubscribeInfo info) {
        String alias = info.symbol;
        instrumentListeners.forEach(l -> l.onInstrumentAdded(alias,
                new InstrumentInfo(info.symbol, info.exchange, info.type, 0.25, 1, "Example " + info.symbol, true)));
        int[] price = {16000}; // in ticks
        TimerTask feed = new TimerTask() {
            public void run() {
                int old = price[0];
                price[0] += random.nextInt(3) - 1;
                boolean buy = random.nextBoolean();
                for (Layer1ApiDataListener l : dataListeners) {
                    if (old != price[0]) {
                        l.onDepth(alias, true, old - 1, 0);
                        l.onDepth(alias, false, old + 1, 0);
                    }
                    l.onDepth(alias, true, price[0] - 1, 10 + random.nextInt(10));
                    l.onDepth(alias, false, price[0] + 1, 10 + random.nextInt(10));
                    l.onTrade(alias, buy ? price[0] + 1 : price[0] - 1, 1 + random.nextInt(5), new TradeInfo(false, buy));
                }
            }
        };
        feeds.put(alias, feed);
        timer.scheduleAtFixedRate(feed, 0, 200);
    }

    @Override
    public void unsubscribe(String alias) {
        TimerTask feed = feeds.remove(alias);
        if (feed != null) {
            feed.cancel();
            instrumentListeners.forEach(l -> l.onInstrumentRemoved(alias));
        }
    }

    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        return new Layer1ApiProviderSupportedFeaturesBuilder().build();
    }

    @Override
    public String formatPrice(String alias, double price) {
        return String.valueOf(price * 0.25);
    }

    @Override
    public long getCurrentTime() {
        return System.currentTimeMillis() * 1_000_000;
    }

    @Override
    public String getSource() {
        return "example";
    }

    @Override
    public Object sendUserMessage(Object data) {
        return null;
    }

    @Override
    public void sendOrder(OrderSendParameters parameters) {
        throw new UnsupportedOperationException("no trading");
    }

    @Override
    public void updateOrder(OrderUpdateParameters parameters) {
        throw new UnsupportedOperationException("no trading");
    }

    @Override
    public void close() {
        timer.cancel();
    }
}

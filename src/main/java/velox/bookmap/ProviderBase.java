package velox.bookmap;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;

/**
 * Turns parsed exchange messages (MessageBase) into depth, trade and instrument events for its listeners.
 * Same role as ListenerBroadcaster, for the messages that extend MessageBase and the ExchangeConfig instruments.
 */
public abstract class ProviderBase {
    private List<Layer1ApiDataListener> dataListeners = new ArrayList<>();
    private List<Layer1ApiInstrumentListener> instrumentListeners = new ArrayList<>();
    private List<Consumer<String>> stringConsumers = new ArrayList<>();

    public final void addDataListener(Layer1ApiDataListener dataListener) {
        if (dataListener != null) {
            this.dataListeners.add(dataListener);
        }
    }

    public final void addInstrumentListener(Layer1ApiInstrumentListener instrumentListener) {
        if (instrumentListener != null) {
            this.instrumentListeners.add(instrumentListener);
        }
    }

    public final void addStringConsumer(Consumer<String> stringConsumer) {
        if (stringConsumer != null) {
            this.stringConsumers.add(stringConsumer);
        }
    }

    protected final void broadcastTrade(final String alias, int price, int size, TradeInfo originalTradeInfo) {
        if (size < 0) {
            String description = "onTrade Negative size " + alias + " " + price + " " + size + " " + originalTradeInfo;
            new Thread(() -> {
                throw new SeverityException("Inconsistent data registered for " + alias, SeverityException.Severity.MINOR, new IllegalArgumentException(description));
            }).start();
            size = 0;
        }
        for (Layer1ApiDataListener listener : dataListeners) {
            listener.onTrade(alias, price, size, originalTradeInfo);
        }
    }

    protected final void broadcastDepth(String alias, boolean isBid, int price, long size) {
        if (size < 0) {
            Log.error("depth size cannot be < 0 size " + size + " | alias " + alias);
            size = 1_000_000_000L;
        }
        if (size > 1_000_000_000L) {
            Log.debug("size " + size + " at price " + price + " does not fit into accepted range (truncated)");
            size = 1_000_000_000L;
        }
        for (Layer1ApiDataListener listener : dataListeners) {
            listener.onDepth(alias, isBid, price, (int) size);
        }
    }

    protected final void broadcastInstrumentAdded(String symbol, InstrumentInfo info) {
        for (Layer1ApiInstrumentListener listener : instrumentListeners) {
            listener.onInstrumentAdded(symbol, info);
        }
    }

    protected final void broadcastString(String message) {
        for (Consumer<String> consumer : stringConsumers) {
            consumer.accept(message);
        }
    }

    protected static int roundToInt(double price, boolean bid) {
        return (int) (bid ? Math.floor(price) : Math.ceil(price));
    }

    public abstract MessageBase parseMessage(long timestamp, String message);

    public abstract void process(MessageBase message);

    public abstract void setPipsSizeMultiplier(ExchangeConfig.Instrument instrument, PipsSizeMultiplierInfo info);

    public void setPipsSizeMultiplierByAlias(String alias, PipsSizeMultiplierInfo info) {
    }
}

package velox.bookmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.Layer1ApiRelay;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEventAliased;
import velox.api.layer1.messages.Layer1ApiSoundAlertCancelMessage;
import velox.api.layer1.messages.Layer1ApiSoundAlertMessage;
import velox.api.layer1.messages.Layer1ApiUserMessageAddStrategyUpdateGenerator;
import velox.api.layer1.messages.Layer1ApiUserMessageReloadStrategyGui;
import velox.api.layer1.messages.Layer1ApiUserMessageSubscribeActiveDepth;
import velox.api.layer1.messages.indicators.Layer1ApiDataInterfaceRequestMessage;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.api.layer1.messages.indicators.StrategyUpdateGenerator;

/**
 * The host's layer below the add-ons: records the data passing up into the {@link DataStructureService} and gives
 * that service to the add-ons that request it, hands their indicators to the {@link ChartStandIn} and feeds it the
 * data after the listeners above have had it, and answers {@link EchoAliasKey} with the session start. It runs the
 * add-ons' update generators on the data passing up, keeping their events in the data-structure service and passing
 * them up too; it plays the sound alerts ({@link SoundAlertPlayer}, WAV files in DATA/sound-alerts) and answers the
 * subscriptions to the active depth ({@link fz}). Indicators and active depth subscriptions that layers below send
 * down (the injectable add-ons) are taken as if sent up.
 */
public class AddonHostLayer extends Layer1ApiRelay {

    public final DataStructureService dataStructure = new DataStructureService();
    public final ChartStandIn chart;
    public final fz activeDepth = new fz();
    private final SoundAlertPlayer sounds;
    /** strategy class name + "#" + generator name -> generator */
    private final Map<String, StrategyUpdateGenerator> generators = new ConcurrentHashMap<>();
    private final Map<String, InstrumentInfo> instruments = new ConcurrentHashMap<>();
    /** Run when an add-on asks the host to build its settings panels again. */
    Runnable reloadGui = () -> { };

    public AddonHostLayer(Layer1ApiProvider provider, Consumer<String> out) {
        super(provider);
        chart = new ChartStandIn(out, this::getCurrentTime);
        sounds = new SoundAlertPlayer(AppConfig.dataFolder.resolve("sound-alerts"), out);
    }

    @Override
    public Object sendUserMessage(Object data) {
        if (data instanceof Layer1ApiDataInterfaceRequestMessage) {
            ((Layer1ApiDataInterfaceRequestMessage) data).consumer.accept(dataStructure);
            return null;
        } else if (data instanceof Layer1ApiUserMessageModifyIndicator) {
            chart.onModifyIndicator((Layer1ApiUserMessageModifyIndicator) data);
            return null;
        } else if (data instanceof Layer1ApiUserMessageAddStrategyUpdateGenerator) {
            onGenerator((Layer1ApiUserMessageAddStrategyUpdateGenerator) data);
            return null;
        } else if (data instanceof Layer1ApiSoundAlertMessage) {
            sounds.play((Layer1ApiSoundAlertMessage) data);
            return null;
        } else if (data instanceof Layer1ApiSoundAlertCancelMessage) {
            sounds.cancel((Layer1ApiSoundAlertCancelMessage) data);
            return null;
        } else if (data instanceof Layer1ApiUserMessageReloadStrategyGui) {
            reloadGui.run();
            return null;
        }
        return super.sendUserMessage(data);
    }

    private void onGenerator(Layer1ApiUserMessageAddStrategyUpdateGenerator message) {
        String key = message.strategyClass.getName() + "#" + message.generatorName;
        if (!message.isAdd) {
            generators.remove(key);
            return;
        }
        dataStructure.addGenerator(message.strategyClass, message.generatorName, message.info);
        message.generator.setGeneratedEventsConsumer(event -> {
            dataStructure.onCustomEvent(message.strategyClass, message.generatorName, event);
            onGenerated(event);
        });
        message.generator.setTime(getCurrentTime());
        instruments.forEach(message.generator::onInstrumentAdded);
        generators.put(key, message.generator);
    }

    private void onGenerated(CustomGeneratedEventAliased event) {
        super.onUserMessage(event);
        chart.onUserMessage(event);
    }

    /** Gives the event to each generator, telling it the time first. */
    private void feed(Consumer<StrategyUpdateGenerator> event) {
        long time = getCurrentTime();
        for (StrategyUpdateGenerator generator : generators.values()) {
            generator.setTime(time);
            event.accept(generator);
        }
    }

    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        chart.onInstrumentAdded(alias);
        super.onInstrumentAdded(alias, instrumentInfo);
        instruments.put(alias, instrumentInfo);
        feed(generator -> generator.onInstrumentAdded(alias, instrumentInfo));
    }

    @Override
    public void onInstrumentRemoved(String alias) {
        super.onInstrumentRemoved(alias);
        chart.onInstrumentRemoved(alias);
        activeDepth.onInstrumentRemoved(alias);
        instruments.remove(alias);
        feed(generator -> generator.onInstrumentRemoved(alias));
    }

    @Override
    public void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
        dataStructure.onTrade(getCurrentTime(), alias, price, size, tradeInfo.isBidAggressor);
        super.onTrade(alias, price, size, tradeInfo);
        chart.onTrade(alias, price, size, tradeInfo);
        feed(generator -> generator.onTrade(alias, price, size, tradeInfo));
    }

    @Override
    public void onDepth(String alias, boolean isBid, int price, int size) {
        dataStructure.onDepth(getCurrentTime(), alias, isBid, price, size);
        super.onDepth(alias, isBid, price, size);
        chart.onDepth(alias, isBid, price, size);
        // the generators get the changes of the book only (VE also sends size 0 for the other side of a level)
        if (activeDepth.onDepth(alias, isBid, price, size)) {
            feed(generator -> generator.onDepth(alias, isBid, price, size));
        }
    }

    @Override
    public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
        dataStructure.onOrderUpdated(getCurrentTime(), orderInfoUpdate);
        super.onOrderUpdated(orderInfoUpdate);
        chart.onOrderUpdated(orderInfoUpdate);
        feed(generator -> generator.onOrderUpdated(orderInfoUpdate));
    }

    @Override
    public void onOrderExecuted(ExecutionInfo executionInfo) {
        dataStructure.onOrderExecuted(getCurrentTime(), executionInfo);
        super.onOrderExecuted(executionInfo);
        chart.onOrderExecuted(executionInfo);
        feed(generator -> generator.onOrderExecuted(executionInfo));
    }

    @Override
    public void onUserMessage(Object data) {
        if (data instanceof Layer1ApiUserMessageModifyIndicator) {
            chart.onModifyIndicator((Layer1ApiUserMessageModifyIndicator) data);
            return;
        } else if (data instanceof Layer1ApiUserMessageSubscribeActiveDepth) {
            activeDepth.onSubscribe((Layer1ApiUserMessageSubscribeActiveDepth) data);
            return;
        } else if (data instanceof HistoricalDataSet) {
            dataStructure.onHistory((HistoricalDataSet) data);
        }
        super.onUserMessage(data);
        chart.onUserMessage(data);
        feed(generator -> generator.onUserMessage(data));
        if (data instanceof EchoAliasKey) {
            AliasTimestamp sessionStart = chart.sessionStartFor(((EchoAliasKey) data).alias);
            if (sessionStart != null) {
                provider.sendUserMessage(sessionStart);
            }
        }
    }
}

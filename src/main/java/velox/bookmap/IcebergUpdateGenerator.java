/*
 * Feeds each instrument's trades and depth changes into a per-alias IcebergDetector and turns its
 * detections into aliased trade events for the generated-events consumer. Instruments are
 * registered in onInstrumentAdded, which either creates a detector or marks the alias as disabled;
 * trade and depth calls for an alias in neither set throw. Timestamps come from the last setTime
 * value, which both the detector's time source and each emitted event read at call time. Natively
 * reported icebergs arrive as IcebergInfo user messages and are emitted directly without a
 * detector.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import velox.api.layer1.common.Log;
import velox.api.layer1.config.beans.IcebergIndicatorSettings.IcebergDetectionMode;
import velox.api.layer1.data.BalanceInfo;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.MarketMode;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.Layer1ApiIcebergDisplayer;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEventAliased;
import velox.api.layer1.messages.indicators.StrategyUpdateGenerator;

/**
 * This strategy keeps track of depth and trade raw data, and based on that tries to detect hidden
 * volume invisible orders.
 */
@RuntimeTagFour
public final class IcebergUpdateGenerator implements StrategyUpdateGenerator {
    private Consumer<CustomGeneratedEventAliased> generatedEventsConsumer;
    /**
     * Updated by setTime and read lazily, so an event carries the time current when the detector
     * fires, not when the instrument was added.
     */
    private long time = 0;
    private Map<String /* instrument alias */, IcebergDetector> detectors = new HashMap<>();
    /**
     * Aliases excluded from detection; onInstrumentRemoved leaves them in this set.
     */
    private Set<String> disabledInstruments = new HashSet<>();

    @Override
    public final void setGeneratedEventsConsumer(
            Consumer<CustomGeneratedEventAliased> generatedEventsFactory) {
        this.generatedEventsConsumer = generatedEventsFactory;
    }

    @Override
    public final Consumer<CustomGeneratedEventAliased> getGeneratedEventsConsumer() {
        return generatedEventsConsumer;
    }

    @Override
    public final void onStatus(StatusInfo statusInfo) {
        //not needed
    }

    @Override
    public final void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
        //not needed
    }

    @Override
    public final void onOrderExecuted(ExecutionInfo executionInfo) {
        //not needed
    }

    @Override
    public final void onBalance(BalanceInfo balanceInfo) {
        //not needed
    }

    @Override
    public final void onTrade(
            String instrumentAlias, double price, int size, TradeInfo tradeInfo) {
        // Disabled aliases are checked first so they never reach the missing-detector exception
        // below.
        if (disabledInstruments.contains(instrumentAlias) || tradeInfo.isOtc) {
            //ignore OTC trades
            return;
        }

        IcebergDetector detector = detectors.get(instrumentAlias);
        if (detector == null) {
            throw new IllegalStateException(
                    "Can't find detector for " + instrumentAlias + " :: " + detectors.keySet());
        }
        // The double price is rounded to the detector's int price, for example 101.5 becomes 102
        // and 101.4 becomes 101.
        detector.onOrderReduced((int) Math.round(price), size, tradeInfo.isBidAggressor);
    }

    @Override
    public final void onMarketMode(String instrumentAlias, MarketMode marketMode) {
        //we don't care
    }

    @Override
    public final void onDepth(String instrumentAlias, boolean isBid, int price, int size) {
        if (disabledInstruments.contains(instrumentAlias)) {
            return;
        }

        IcebergDetector detector = detectors.get(instrumentAlias);
        if (detector == null) {
            throw new IllegalStateException(
                    "Can't find detector for " + instrumentAlias + " :: " + detectors.keySet());
        }
        detector.updateOrderSize(price, size, isBid);
    }

    @Override
    public final void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        String type = instrumentInfo.type;
        ProviderType providerType = MultiplatformProvider.parseProviderType(type);
        if (ProviderType.UNKNOWN == providerType || providerType == null) {
            Log.info("providerType=" + providerType + " type" + type);
        }
        // The && binds tighter than ||, so a null provider type is not disabled and gets a
        // detector, as does any type that is neither DXFEED nor crypto.
        boolean isDisabled = ProviderType.DXFEED == providerType || providerType != null && providerType.isCrypto();
        if (isDisabled) {
            Log.info("Iceberg: disabled for " + alias);
            disabledInstruments.add(alias);
            return;
        }

        IcebergDetector detector = new IcebergDetector(() -> time);
        // Each detection is wrapped with the alias captured here, so the detector needs no
        // knowledge of which alias it serves.
        detector.setListener((int price, int size, boolean isBid, IcebergDetectionMode detectionMode, int delayNanos) ->
                generatedEventsConsumer.accept(new CustomGeneratedEventAliased(new Layer1ApiIcebergDisplayer.TradeEvent(
                        time,
                        price,
                        size,
                        isBid,
                        detectionMode,
                        delayNanos), alias)));
        detectors.put(alias, detector);
        Log.info("Iceberg: add " + alias + " " + detectors.size() + " " + detectors);
    }

    @Override
    public final void onInstrumentRemoved(String alias) {
        if (disabledInstruments.contains(alias)) {
            return;
        }

        // Removing an unknown alias does nothing; later trade or depth calls for a removed alias
        // will throw.
        detectors.remove(alias);

        Log.info("Iceberg: remove " + alias + " " + detectors.size() + " " + detectors);
    }

    @Override
    public final void onInstrumentNotFound(String symbol, String exchange, String type) {

    }

    @Override
    public final void onInstrumentAlreadySubscribed(String symbol, String exchange, String type) {

    }

    @Override
    public final void onUserMessage(Object data) {
        // An exact class match, so subclasses of IcebergInfo fall through and are ignored; native
        // events are emitted even for disabled aliases, with a zero delay.
        if (data.getClass() == IcebergInfo.class) {
            IcebergInfo info = (IcebergInfo) data;
            generatedEventsConsumer.accept(new CustomGeneratedEventAliased(new Layer1ApiIcebergDisplayer.TradeEvent(
                    time,
                    (int) Math.round(info.price),
                    info.size,
                    info.isBid,
                    IcebergDetectionMode.NATIVE,
                    0), info.alias));
        }
    }

    @Override
    public final void setTime(long time) {
        this.time = time;
    }
}

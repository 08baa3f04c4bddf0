package velox.api.layer1.data;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

public class Layer1ApiProviderSupportedFeatures {
    public final boolean trading;
    public final List<OrderDuration> supportedLimitDurations;
    public final List<OrderDuration> supportedStopDurations;
    public final List<OrderType> supportedStopOrders;
    public final boolean balanceSupported;
    public final boolean brackets;
    public final boolean oco;
    public final boolean oso;
    public final boolean trailingStopsAsBracketChildren;
    public final boolean trailingStopsAsIndependentOrders;
    public final boolean convertOrderToMkt;
    public final boolean negativeStopLimitOffset;
    public final boolean depth;
    public final boolean mbo;
    public final boolean marketMode;
    public final boolean tradingStartKnown;
    public final List<SubscribeInfo> knownInstruments;
    public final boolean exchangeUsedForSubscription;
    public final boolean typeUsedForSubscription;
    public final Function<SubscribeInfo, DefaultAndList<Double>> pipsFunction;
    public final Function<SubscribeInfo, DefaultAndList<Double>> sizeMultiplierFunction;
    public final HistoricalDataInfo historicalDataInfo;
    public final SimpleLookupInfo lookupInfo;
    public final Set<String> tradingVia;
    public final Set<String> tradingFrom;
    public final Supplier<Boolean> delayed;

    Layer1ApiProviderSupportedFeatures(Layer1ApiProviderSupportedFeaturesBuilder b) {
        trading = b.trading;
        supportedLimitDurations = b.supportedLimitDurations;
        supportedStopDurations = b.supportedStopDurations;
        supportedStopOrders = b.supportedStopOrders;
        balanceSupported = b.balanceSupported;
        brackets = b.brackets;
        oco = b.oco;
        oso = b.oso;
        trailingStopsAsBracketChildren = b.trailingStopsAsBracketChildren;
        trailingStopsAsIndependentOrders = b.trailingStopsAsIndependentOrders;
        convertOrderToMkt = b.convertOrderToMkt;
        negativeStopLimitOffset = b.negativeStopLimitOffset;
        depth = b.depth;
        mbo = b.mbo;
        marketMode = b.marketMode;
        tradingStartKnown = b.tradingStartKnown;
        knownInstruments = b.knownInstruments;
        exchangeUsedForSubscription = b.exchangeUsedForSubscription;
        typeUsedForSubscription = b.typeUsedForSubscription;
        pipsFunction = b.pipsFunction;
        sizeMultiplierFunction = b.sizeMultiplierFunction;
        historicalDataInfo = b.historicalDataInfo;
        lookupInfo = b.lookupInfo;
        tradingVia = new HashSet<>(b.tradingVia);
        tradingFrom = new HashSet<>(b.tradingFrom);
        delayed = b.delayed;
    }

    public Layer1ApiProviderSupportedFeaturesBuilder toBuilder() {
        return new Layer1ApiProviderSupportedFeaturesBuilder(this);
    }
}

package velox.api.layer1.data;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

public class Layer1ApiProviderSupportedFeaturesBuilder {
    boolean trading;
    List<OrderDuration> supportedLimitDurations = Collections.emptyList();
    List<OrderDuration> supportedStopDurations = Collections.emptyList();
    List<OrderType> supportedStopOrders = Collections.emptyList();
    boolean balanceSupported;
    boolean brackets;
    boolean oco;
    boolean oso;
    boolean trailingStopsAsBracketChildren;
    boolean trailingStopsAsIndependentOrders;
    boolean convertOrderToMkt;
    boolean negativeStopLimitOffset;
    boolean depth = true;
    boolean mbo;
    boolean marketMode;
    boolean tradingStartKnown;
    List<SubscribeInfo> knownInstruments;
    boolean exchangeUsedForSubscription = true;
    boolean typeUsedForSubscription = true;
    Function<SubscribeInfo, DefaultAndList<Double>> pipsFunction;
    Function<SubscribeInfo, DefaultAndList<Double>> sizeMultiplierFunction;
    HistoricalDataInfo historicalDataInfo;
    SimpleLookupInfo lookupInfo;
    Set<String> tradingVia = new HashSet<>();
    Set<String> tradingFrom = new HashSet<>();
    Supplier<Boolean> delayed;

    public Layer1ApiProviderSupportedFeaturesBuilder() {
    }

    Layer1ApiProviderSupportedFeaturesBuilder(Layer1ApiProviderSupportedFeatures f) {
        trading = f.trading;
        supportedLimitDurations = f.supportedLimitDurations;
        supportedStopDurations = f.supportedStopDurations;
        supportedStopOrders = f.supportedStopOrders;
        balanceSupported = f.balanceSupported;
        brackets = f.brackets;
        oco = f.oco;
        oso = f.oso;
        trailingStopsAsBracketChildren = f.trailingStopsAsBracketChildren;
        trailingStopsAsIndependentOrders = f.trailingStopsAsIndependentOrders;
        convertOrderToMkt = f.convertOrderToMkt;
        negativeStopLimitOffset = f.negativeStopLimitOffset;
        depth = f.depth;
        mbo = f.mbo;
        marketMode = f.marketMode;
        tradingStartKnown = f.tradingStartKnown;
        knownInstruments = f.knownInstruments;
        exchangeUsedForSubscription = f.exchangeUsedForSubscription;
        typeUsedForSubscription = f.typeUsedForSubscription;
        pipsFunction = f.pipsFunction;
        sizeMultiplierFunction = f.sizeMultiplierFunction;
        historicalDataInfo = f.historicalDataInfo;
        lookupInfo = f.lookupInfo;
        tradingVia = new HashSet<>(f.tradingVia);
        tradingFrom = new HashSet<>(f.tradingFrom);
        delayed = f.delayed;
    }

    public Layer1ApiProviderSupportedFeaturesBuilder setTrading(boolean trading) {
        this.trading = trading;
        return this;
    }

    // sets the durations of both limit and stop orders
    public Layer1ApiProviderSupportedFeaturesBuilder setSupportedOrderDurations(List<OrderDuration> durations) {
        this.supportedLimitDurations = durations;
        this.supportedStopDurations = durations;
        return this;
    }

    public Layer1ApiProviderSupportedFeaturesBuilder setSupportedLimitDurations(List<OrderDuration> durations) {
        this.supportedLimitDurations = durations;
        return this;
    }

    public Layer1ApiProviderSupportedFeaturesBuilder setSupportedStopDurations(List<OrderDuration> durations) {
        this.supportedStopDurations = durations;
        return this;
    }

    public Layer1ApiProviderSupportedFeaturesBuilder setSupportedStopOrders(List<OrderType> supportedStopOrders) {
        this.supportedStopOrders = supportedStopOrders;
        return this;
    }

    public Layer1ApiProviderSupportedFeaturesBuilder setBalanceSupported(boolean balanceSupported) {
        this.balanceSupported = balanceSupported;
        return this;
    }

    public Layer1ApiProviderSupportedFeaturesBuilder setBrackets(boolean brackets) {
        this.brackets = brackets;
        return this;
    }

    public Layer1ApiProviderSupportedFeaturesBuilder setOco(boolean oco) {
        this.oco = oco;
        return this;
    }

    public Layer1ApiProviderSupportedFeaturesBuilder setOso(boolean oso) {
        this.oso = oso;
        return this;
    }

    public Layer1ApiProviderSupportedFeaturesBuilder setTrailingStopsAsBracketChildren(boolean value) {
        this.trailingStopsAsBracketChildren = value;
        return this;
    }

    public Layer1ApiProviderSupportedFeaturesBuilder setTrailingStopsAsIndependentOrders(boolean value) {
        this.trailingStopsAsIndependentOrders = value;
        return this;
    }

    public Layer1ApiProviderSupportedFeaturesBuilder setConvertOrderToMkt(boolean convertOrderToMkt) {
        this.convertOrderToMkt = convertOrderToMkt;
        return this;
    }

    public Layer1ApiProviderSupportedFeaturesBuilder setNegativeStopLimitOffset(boolean negativeStopLimitOffset) {
        this.negativeStopLimitOffset = negativeStopLimitOffset;
        return this;
    }

    public Layer1ApiProviderSupportedFeaturesBuilder setMbo(boolean mbo) {
        this.mbo = mbo;
        return this;
    }

    public Layer1ApiProviderSupportedFeaturesBuilder setMarketMode(boolean marketMode) {
        this.marketMode = marketMode;
        return this;
    }

    public Layer1ApiProviderSupportedFeaturesBuilder setTradingStartKnown(boolean tradingStartKnown) {
        this.tradingStartKnown = tradingStartKnown;
        return this;
    }

    public Layer1ApiProviderSupportedFeaturesBuilder setKnownInstruments(List<SubscribeInfo> knownInstruments) {
        this.knownInstruments = knownInstruments;
        return this;
    }

    public Layer1ApiProviderSupportedFeaturesBuilder setExchangeUsedForSubscription(boolean value) {
        this.exchangeUsedForSubscription = value;
        return this;
    }

    public Layer1ApiProviderSupportedFeaturesBuilder setTypeUsedForSubscription(boolean value) {
        this.typeUsedForSubscription = value;
        return this;
    }

    public Layer1ApiProviderSupportedFeaturesBuilder setPipsFunction(
            Function<SubscribeInfo, DefaultAndList<Double>> pipsFunction) {
        this.pipsFunction = pipsFunction;
        return this;
    }

    public Layer1ApiProviderSupportedFeaturesBuilder setSizeMultiplierFunction(
            Function<SubscribeInfo, DefaultAndList<Double>> sizeMultiplierFunction) {
        this.sizeMultiplierFunction = sizeMultiplierFunction;
        return this;
    }

    public Layer1ApiProviderSupportedFeaturesBuilder setHistoricalDataInfo(HistoricalDataInfo historicalDataInfo) {
        this.historicalDataInfo = historicalDataInfo;
        return this;
    }

    public Layer1ApiProviderSupportedFeaturesBuilder setLookupInfo(SimpleLookupInfo lookupInfo) {
        this.lookupInfo = lookupInfo;
        return this;
    }

    public Set<String> getTradingVia() {
        return tradingVia;
    }

    public Layer1ApiProviderSupportedFeaturesBuilder setTradingVia(Set<String> tradingVia) {
        this.tradingVia = new HashSet<>(tradingVia);
        return this;
    }

    public Layer1ApiProviderSupportedFeaturesBuilder setDelayed(Supplier<Boolean> delayed) {
        this.delayed = delayed;
        return this;
    }

    public Layer1ApiProviderSupportedFeatures build() {
        return new Layer1ApiProviderSupportedFeatures(this);
    }
}

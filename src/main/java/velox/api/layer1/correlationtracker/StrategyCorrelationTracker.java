/*
 * Draws indicator lines on a host instrument's chart, each showing how a configured overlaid
 * instrument's price moved, scaled onto the host's price. For each host, settings choose the
 * overlaid instruments, last-trade or book mid price, and whether lines are matched to the host at
 * the left chart edge or at the start of each reset period. Once the layer chain is reported
 * ready, the data structure is requested and indicators are registered; later settings, instrument
 * or checkbox changes remove all of them and register them again. calculateValuesInRange fills
 * history, and a per-indicator online calculator keeps sliding price windows current from trades,
 * depth and time events.
 */
package velox.api.layer1.correlationtracker;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;

import velox.api.layer1.Layer1ApiAdminAdapter;
import velox.api.layer1.Layer1ApiFinishable;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.Layer1ApiInstrumentSpecificEnabledStateProvider;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.Layer1CustomPanelsGetter;
import velox.api.layer1.Layer1Descripted;
import velox.api.layer1.annotations.Layer1Attachable;
import velox.api.layer1.annotations.Layer1StrategyDateLicensed;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.common.ListenableHelper;
import velox.api.layer1.common.Log;
import velox.api.layer1.correlationtracker.beans.CenteringMode;
import velox.api.layer1.correlationtracker.beans.CorrelationTrackerSettings;
import velox.api.layer1.correlationtracker.beans.CorreltionTrackerSingleInstrumentSettings;
import velox.api.layer1.correlationtracker.beans.InstrumentPairSettings;
import velox.api.layer1.correlationtracker.beans.PriceCalculationMode;
import velox.api.layer1.correlationtracker.beans.ResetInterval;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.datastructure.events.DepthAggregationEvent;
import velox.api.layer1.datastructure.events.TradeAggregationEvent;
import velox.api.layer1.layers.strategies.interfaces.CalculatedResultListener;
import velox.api.layer1.layers.strategies.interfaces.InvalidateInterface;
import velox.api.layer1.layers.strategies.interfaces.Layer1IndicatorColorInterface;
import velox.api.layer1.layers.strategies.interfaces.LineBreaker;
import velox.api.layer1.layers.strategies.interfaces.OnlineCalculatable;
import velox.api.layer1.layers.strategies.interfaces.OnlineValueCalculatorAdapter;
import velox.api.layer1.layers.utils.OrderBook;
import velox.api.layer1.messages.CurrentTimeUserMessage;
import velox.api.layer1.messages.Layer1ApiRequestCurrentTimeEvents;
import velox.api.layer1.messages.Layer1ApiUserMessageReloadStrategyGui;
import velox.api.layer1.messages.UserMessageLayersChainCreatedTargeted;
import velox.api.layer1.messages.indicators.AliasFilter;
import velox.api.layer1.messages.indicators.DataStructureInterface;
import velox.api.layer1.messages.indicators.DataStructureInterface.StandardEvents;
import velox.api.layer1.messages.indicators.DataStructureInterface.TreeResponseInterval;
import velox.api.layer1.messages.indicators.IndicatorColorInterface;
import velox.api.layer1.messages.indicators.IndicatorColorScheme;
import velox.api.layer1.messages.indicators.IndicatorLineStyle;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.api.layer1.messages.indicators.SettingsAccess;
import velox.api.layer1.settings.Layer1ConfigSettingsInterface;
import velox.bookmap.CorrelationTrackerLabels;
import velox.bookmap.CorrelationTrackerSettingsPanel;
import velox.bookmap.Annotated;
import velox.bookmap.ColorGenerator;
import velox.bookmap.DataInterfaceRequest;
import velox.bookmap.DoubleSeries;
import velox.bookmap.Marked;
import velox.bookmap.Tagged;
import velox.bookmap.ValueLists;
import velox.colors.ColorsChangedListener;
import velox.gui.StrategyPanel;
import velox.gui.utils.GuiUtils;

/**
 * The implemented interfaces let the platform deliver instrument, user-message and lifecycle
 * callbacks, ask for per-alias enabled state, colors, custom panels and a description, and pull
 * indicator values through OnlineCalculatable. Settings access arrives through
 * acceptSettingsInterface, and loadSettings needs it to be set first.
 */
@Layer1Attachable
@Layer1StrategyName("Correlation tracker")
@Marked
@Annotated
@Tagged
@Layer1StrategyDateLicensed("CorrelationTracker")
public class StrategyCorrelationTracker
        implements
            Layer1ApiAdminAdapter,
            Layer1ApiFinishable,
            Layer1ApiInstrumentListener,
            Layer1ApiInstrumentSpecificEnabledStateProvider,
            Layer1CustomPanelsGetter,
            Layer1Descripted,
            Layer1IndicatorColorInterface,
            OnlineCalculatable,
            Layer1ConfigSettingsInterface {

    /**
     * Passed as the last argument of currentTimeRequest: one second expressed in nanoseconds.
     */
    private static final long ONE_SECOND_NANOS = TimeUnit.SECONDS.toNanos(1);

    private Layer1ApiProvider provider;
    private DataStructureInterface dataStructure;
    private SettingsAccess settingsAccess;
    /**
     * Cached by the first loadSettings call. All per-instrument settings are read and changed
     * through this one object and written back by saveSettings.
     */
    private CorrelationTrackerSettings settings;

    /**
     * Set when the layer chain is ready and cleared in finish. It is volatile so that calculator
     * callbacks see the latest write. It also decides whether the settings panels are enabled.
     */
    private volatile boolean running = false;

    /**
     * Subscribed instruments keyed by alias. An overlay is registered, and an instrument is
     * offered in the Add popup, only when its alias is in this map.
     */
    private Map<String, InstrumentInfo> instrumentInfos = new ConcurrentHashMap<>();
    /**
     * Host alias mapped to the overlays currently registered on it. It is used to remove every
     * indicator before they are added again.
     */
    private Map<String, InstrumentOverlays> hostOverlays = new ConcurrentHashMap<>();
    /**
     * Indicator full name mapped to the overlaid alias, filled in addOverlay. Both value
     * calculators look up the reference instrument here by the indicator name they receive.
     */
    private Map<String, String> indicatorAliases = new ConcurrentHashMap<>();

    /**
     * One request object serves both directions: onUserMessage sends it with add set to true, and
     * finish flips it to false and sends the same instance again.
     */
    private Layer1ApiRequestCurrentTimeEvents currentTimeRequest = new Layer1ApiRequestCurrentTimeEvents(true,
            0, ONE_SECOND_NANOS);

    public StrategyCorrelationTracker(Layer1ApiProvider provider) {
        this.provider = provider;
        // Registers this object with the provider so the implemented listener interfaces start
        // receiving callbacks.
        ListenableHelper.addListeners(provider, this);
    }

    @Override
    public void finish() {
        // Unsubscribes from current-time events before indicators are removed and running is
        // cleared.
        currentTimeRequest.setAdd(false);
        provider.sendUserMessage(currentTimeRequest);

        removeAllOverlays();
        running = false;

    }

    /**
     * Builds the add or remove message for one host/overlay indicator. The color scheme has a
     * single entry named after the indicator, so every value maps to that one color. The alias
     * filter limits display to the host alias. Removal calls pass a null line style.
     */
    private Layer1ApiUserMessageModifyIndicator createIndicator(String alias, String overlayedAlias, boolean add,
                                                                String indicatorName,
                                                                IndicatorLineStyle lineStyle) {

        // Default color derived from the host and overlaid aliases. populateOverlayPanel asks the
        // same generator for the default it shows in the settings row.
        Color color = ColorGenerator.colorFor(alias, overlayedAlias);
        Layer1ApiUserMessageModifyIndicator requestIndicator =
                new Layer1ApiUserMessageModifyIndicator(StrategyCorrelationTracker.class, indicatorName, add,
                        new IndicatorColorScheme() {

                                    @Override
                                    public ColorDescription[] getColors() {
                                        return new ColorDescription[] {
                                                new ColorDescription(StrategyCorrelationTracker.class, indicatorName,
                                                        color,
                                                        false)
                                        };
                                    }

                                    @Override
                                    public String getColorFor(Double arg0) {
                                        return indicatorName;
                                    }

                                    @Override
                                    public ColorIntervalResponse getColorIntervalsList(double arg0,
                                                                                       double arg1) {

                                        // One color name and no boundaries, so the whole value
                                        // range uses the indicator's single color.
                                        return new ColorIntervalResponse(new String[] {
                                                indicatorName
                                        }, new double[] {

                                        });
                                    }
                        },
                        this, lineStyle, Color.white, Color.black, null, null, null,
                        null, null, Layer1ApiUserMessageModifyIndicator.GraphType.PRIMARY, false, false, null, this,
                        new AliasFilter() {

                            @Override
                            public boolean isDisplayedForAlias(String requestedAlias) {
                                return alias.equals(requestedAlias);
                            }
                        });

        // The generated color is stored only when none is saved yet, so a user-chosen color
        // survives the remove-and-add cycle of refreshOverlays. setColor also saves the settings.
        if (add) {
            if (!getInstrumentSettings(alias).containsColor(indicatorName)) {
                setColor(alias, indicatorName, color);
            }
        }
        return requestIndicator;
    }

    /**
     * Registers indicators for every enabled host in the saved settings and skips overlaid
     * instruments that are not currently subscribed. Whether the host itself is subscribed is not
     * checked here.
     */
    private void addAllOverlays() {

        for (Entry<String, CorreltionTrackerSingleInstrumentSettings> instrumentSettingsEntry : loadSettings()
                .getInstruments().entrySet()) {
            String alias = instrumentSettingsEntry.getKey();
            CorreltionTrackerSingleInstrumentSettings singleInstSettings = instrumentSettingsEntry.getValue();
            if (singleInstSettings.isEnabled()) {

                for (Entry<String, InstrumentPairSettings> aliasToOverlayEntry : singleInstSettings
                        .getAliasesToOverlay().entrySet()) {

                    String aliasToOverlay = aliasToOverlayEntry.getKey();
                    InstrumentPairSettings instrumPairSettings = aliasToOverlayEntry.getValue();

                    if (instrumentInfos.containsKey(aliasToOverlay)) {
                        addOverlay(alias, aliasToOverlay, instrumPairSettings);
                    }
                }
            }
        }
    }

    /**
     * Records the pair under its host, maps the indicator's full name to the overlaid alias, and
     * sends the add message.
     */
    private void addOverlay(String alias, String aliasToOverlay, InstrumentPairSettings instrumPairSettings) {
        PairState pairState = new PairState();
        // putIfAbsent keeps the host's existing overlays when a further pair is added.
        hostOverlays.putIfAbsent(alias, new InstrumentOverlays());
        hostOverlays.get(alias).overlays.put(aliasToOverlay, pairState);
        Layer1ApiUserMessageModifyIndicator add =
                createIndicator(alias, aliasToOverlay, true, CorrelationTrackerLabels.buildLabel(alias, aliasToOverlay),
                        instrumPairSettings.getLineStyle().getLineStyle());
        indicatorAliases.put(add.fullName, aliasToOverlay);
        provider.sendUserMessage(add);
    }

    /**
     * Sends a remove message for every registered indicator, then empties the host map.
     */
    private void removeAllOverlays() {
        for (Entry<String, InstrumentOverlays> hostOverlay : hostOverlays.entrySet()) {
            String alias = hostOverlay.getKey();
            InstrumentOverlays instOverlays = hostOverlay.getValue();
            // Iterates over a copy because removeOverlay deletes from this same HashMap, whose
            // iterator would otherwise throw ConcurrentModificationException.
            for (Entry<String, PairState> overlay : new HashSet<>(instOverlays.overlays.entrySet())) {
                removeOverlay(alias, overlay.getKey());
            }
        }
        hostOverlays.clear();
    }

    /**
     * Requires an entry for alias in hostOverlays. The remove message is built with the same label
     * as the add message, so it targets the indicator that was added for this pair.
     */
    private void removeOverlay(String alias, String aliasToOverlay) {
        provider.sendUserMessage(createIndicator(alias, aliasToOverlay, false,
                CorrelationTrackerLabels.buildLabel(alias, aliasToOverlay), null));
        hostOverlays.get(alias).overlays.remove(aliasToOverlay);
    }

    /**
     * Full rebuild used after any change that affects indicators: every indicator is removed and
     * then added again from the current settings and subscriptions.
     */
    private void refreshOverlays() {
        removeAllOverlays();
        addAllOverlays();
    }

    // Applies the relative change of the overlaid price to the host start value
    private static double computeRelativeValue(double refStartValue, double hostStartValue, Double refValue) {
        // Example: overlaid start 100, host start 50, overlaid now 110 gives (110 - 100) / 100 *
        // 50 + 50 = 55, so a 10% move is shown on the host's scale. A NaN price gives NaN.
        return (refValue - refStartValue)
                / refStartValue * hostStartValue + hostStartValue;
    }

    @Override
    public void onUserMessage(Object data) {
        // Only a chain-created message aimed at this exact class starts the strategy; other
        // messages are ignored.
        if (data.getClass() == UserMessageLayersChainCreatedTargeted.class) {
            if (((UserMessageLayersChainCreatedTargeted) data).targetClass == this.getClass()) {
                // dataStructure is set only when this callback runs. Until then both value
                // calculators produce no values.
                provider.sendUserMessage(new DataInterfaceRequest(dataInterface -> dataStructure = dataInterface));
                running = true;
                refreshOverlays();
                // Subscribes to current-time events, which drive period recentering in the online
                // calculators.
                currentTimeRequest.setAdd(true);
                provider.sendUserMessage(currentTimeRequest);
            }
        }
    }

    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        // A newly subscribed instrument can activate overlays already saved for it. The GUI reload
        // message asks for the panels to be rebuilt so that the Add popup and the per-pair rows
        // reflect the change.
        instrumentInfos.put(alias, instrumentInfo);
        refreshOverlays();
        provider.sendUserMessage(new Layer1ApiUserMessageReloadStrategyGui());
    }

    @Override
    public void onInstrumentRemoved(String alias) {
        // Overlays that use the removed instrument are dropped by the rebuild, because
        // addAllOverlays skips aliases missing from instrumentInfos.
        instrumentInfos.remove(alias);
        refreshOverlays();
        provider.sendUserMessage(new Layer1ApiUserMessageReloadStrategyGui());
    }

    @Override
    public void onInstrumentNotFound(String symbol, String exchange, String type) {}

    @Override
    public void onInstrumentAlreadySubscribed(String symbol, String exchange, String type) {}

    /**
     * Partial updates are allowed only in PERIOD centering. In left-edge mode the bases come from
     * the first value of the requested range, so the whole range depends on where it starts.
     */
    @Override
    public boolean allowPartialUpdates(String fullName, String alias) {
        CorreltionTrackerSingleInstrumentSettings instrumentSettings = getInstrumentSettings(alias);
        if (instrumentSettings != null) {
            return instrumentSettings.getCenteringMode() == CenteringMode.PERIOD;
        }
        Log.warn("Correlation tracker: can't find settings for " + alias);
        return false;
    }

    /**
     * Fills numberOfInterval historical points starting at time and spaced
     * intervalBetweenCalcPoints apart. Both instruments' price series are built on the same grid,
     * and base prices are picked according to the centering mode. Each point is the overlaid
     * price's relative move from its base, applied to the host base. Every point gets a response,
     * NaN where nothing should be drawn, and setCompleted ends the call.
     */
    @Override
    public void calculateValuesInRange(String fullName, String alias, long time, long intervalBetweenCalcPoints,
                                       int numberOfInterval,
                                       CalculatedResultListener listener) {
        // Before the data interface arrives, or for an empty range, the request completes with no
        // values.
        if (dataStructure == null || numberOfInterval == 0) {
            listener.setCompleted();
            return;
        }

        CorreltionTrackerSingleInstrumentSettings instrumentSettings = getInstrumentSettings(alias);
        // The overlaid alias comes from the indicator's full name, as recorded in addOverlay.
        String overlayedInst = indicatorAliases.get(fullName);

        PriceCalculationMode pricCalcMode = instrumentSettings.getPriceCalculationMode();
        DoubleSeries hostedPriceSeries = buildPriceSeries(time, intervalBetweenCalcPoints, numberOfInterval, alias,
                pricCalcMode, null);
        DoubleSeries overlayedPriceSeries = buildPriceSeries(time, intervalBetweenCalcPoints, numberOfInterval,
                overlayedInst, pricCalcMode, null);

        long resetInterval = instrumentSettings.getResetInterval().toNs();

        // Start of the reset period that contains time. Example: time 125 s with a 60 s interval
        // gives 125 - 5 = 120 s.
        long lastPeriodBeginning = time - time % resetInterval;

        double hostLastReset;
        double overlayedLastReset;
        // In PERIOD mode the bases are the first valid price found by probing from the period
        // start in reset-interval steps. Otherwise they are the first value of each series, which
        // is the left edge of the range.
        if (instrumentSettings.getCenteringMode() == CenteringMode.PERIOD) {
            hostLastReset = firstValidPrice(lastPeriodBeginning, resetInterval, numberOfInterval, alias,
                    pricCalcMode);
            overlayedLastReset = firstValidPrice(lastPeriodBeginning, resetInterval, numberOfInterval, overlayedInst,
                    pricCalcMode);
        } else {
            hostLastReset = hostedPriceSeries.values.get(0);
            overlayedLastReset = overlayedPriceSeries.values.get(0);
        }

        // Number of leading points to blank. buildPriceSeries passes the index of each series'
        // first real value into the DoubleSeries it returns. Taking the larger of the two hides
        // points until both series have data.
        int notNanImitatingValuesNumber = Math.max(hostedPriceSeries.count, overlayedPriceSeries.count);

        for (int i = 0; i < numberOfInterval; i++) {
            Double overlayedPrice = overlayedPriceSeries.values.get(i);

            long calcTime = time + i * intervalBetweenCalcPoints;

            boolean justReset = false;
            // Entering a new period rebases both lines on their prices at this point.
            // lastPeriodBeginning moves to calcTime itself, so the next reset comes one full
            // interval after this point.
            if (calcTime >= lastPeriodBeginning + resetInterval
                    && instrumentSettings.getCenteringMode() == CenteringMode.PERIOD) {
                lastPeriodBeginning = calcTime;
                hostLastReset = hostedPriceSeries.values.get(i);
                overlayedLastReset = overlayedPrice;
                justReset = true;
            }

            double calculatedValue =
                    computeRelativeValue(overlayedLastReset, hostLastReset, overlayedPrice);

            // The point at a reset is emitted as NaN, so the line breaks instead of joining the
            // two periods.
            if (i >= notNanImitatingValuesNumber && !justReset) {
                listener.provideResponse(calculatedValue);
            } else {
                listener.provideResponse(Double.NaN);
            }
        }

        listener.setCompleted();
    }

    /**
     * Probes up to length times, starting at starfFrom and stepping by interval, and returns the
     * first non-NaN price, or NaN if every probe is NaN. Each probe is a separate data structure
     * query.
     */
    private double firstValidPrice(long starfFrom, long interval, long length, String alias,
            PriceCalculationMode pricCalcMode) {
        double overlayedLastReset = Double.NaN;
        for (int i = 0; i < length && Double.isNaN(overlayedLastReset); i++) {
            overlayedLastReset = priceAtTime(starfFrom + interval * i, alias, pricCalcMode);
        }
        return overlayedLastReset;
    }

    /**
     * Point query for one instant. Last-trade mode reads the aggregated trade event's last price.
     * Otherwise a fresh order book is built from the depth event, and its mid price, or NaN, is
     * returned.
     */
    private double priceAtTime(long time, String alias, PriceCalculationMode pricCalcMode) {
        Double price = null;
        if (pricCalcMode == PriceCalculationMode.LAST_TRADE) {
            TradeAggregationEvent tradeEvent =
                    (TradeAggregationEvent) dataStructure.get(time, alias, new StandardEvents[] {StandardEvents.TRADE})
                            .events.get(StandardEvents.TRADE.toString());
            price = tradeEvent.lastPrice;
        } else {
            DepthAggregationEvent depthEvent =
                    (DepthAggregationEvent) dataStructure.get(time, alias, new StandardEvents[] {StandardEvents.DEPTH})
                            .events.get(StandardEvents.DEPTH.toString());
            OrderBook orderBook = new OrderBook();
            orderBook.onUpdate(depthEvent);
            price = orderBook.getMidPriceOrNan();
        }
        return price;
    }

    /**
     * Produces numberOfInterval prices on the grid that starts at time. The query result is read
     * at indexes 0 to numberOfInterval, so the data structure must return one more interval than
     * was requested; entry 0 only seeds the state and is not part of the output. Gaps are then
     * filled backwards from the next real value. A passed order book is updated in place, which
     * lets the caller keep it for live depth events.
     */
    private DoubleSeries buildPriceSeries(long time, long intervalBetweenCalcPoints, int numberOfInterval,
            String alias,
            PriceCalculationMode pricCalcMode, OrderBook orderBook) {
        double lastPrice;
        List<Double> values = new ArrayList<>(numberOfInterval);
        int firstNotNan = numberOfInterval;

        if (pricCalcMode == PriceCalculationMode.LAST_TRADE) {

            List<TreeResponseInterval> responseIntervals = dataStructure.get(time, intervalBetweenCalcPoints,
                    numberOfInterval, alias,
                    new StandardEvents[] {StandardEvents.TRADE});
            TreeResponseInterval firstResponse = responseIntervals.get(0);
            TradeAggregationEvent responce =
                    (TradeAggregationEvent) firstResponse.events.get(StandardEvents.TRADE.toString());
            lastPrice = responce.lastPrice;

            // Carries the last real trade price forward across intervals that have no trades.
            // Example: seed 10, then NaN, 11, NaN gives 10, 11, 11.
            for (int i = 1; i <= numberOfInterval; i++) {
                responce =
                        (TradeAggregationEvent) responseIntervals.get(i).events
                                .get(StandardEvents.TRADE.toString());

                double price = responce.lastPrice;
                if (!Double.isNaN(price)) {
                    lastPrice = price;
                }
                values.add(lastPrice);
            }
        } else {

            List<TreeResponseInterval> responseIntervals = dataStructure.get(time, intervalBetweenCalcPoints,
                    numberOfInterval, alias,
                    new StandardEvents[] {StandardEvents.DEPTH});
            TreeResponseInterval firstResponse = responseIntervals.get(0);
            DepthAggregationEvent depthEvent =
                    (DepthAggregationEvent) firstResponse.events.get(StandardEvents.DEPTH.toString());
            // Depth events are applied cumulatively to one book, so each point's mid price
            // reflects all updates up to that interval.
            if (orderBook == null) {
                orderBook = new OrderBook();
            }
            orderBook.onUpdate(depthEvent);

            for (int i = 1; i <= numberOfInterval; i++) {
                depthEvent =
                        (DepthAggregationEvent) responseIntervals.get(i).events
                                .get(StandardEvents.DEPTH.toString());

                orderBook.onUpdate(depthEvent);
                values.add(orderBook.getMidPriceOrNan());
            }
        }

        // Backward pass: a NaN takes the nearest later real value, trailing NaNs stay NaN, and
        // firstNotNan ends at the lowest index holding a real value, or at numberOfInterval if
        // there is none. Example: NaN, NaN, 5, NaN, 7 becomes 5, 5, 5, 7, 7 with firstNotNan 2.
        double lastNotNanValue = Double.NaN;
        for (int i = numberOfInterval - 1; i >= 0; i--) {
            double value = values.get(i);
            if (Double.isNaN(value)) {
                values.set(i, lastNotNanValue);
            } else {
                lastNotNanValue = value;
                firstNotNan = i;
            }
        }

        return new DoubleSeries(values, firstNotNan);
    }

    /**
     * Creates the live calculator for one indicator on one host. It stays inactive until the first
     * usable onLeftTimeChanged builds price windows from the left edge to time. Later left-edge
     * moves slide the windows, trades or depth replace each window's last value and emit points,
     * and current-time events recenter in PERIOD mode. The callbacks share the windows under the
     * adapter's monitor.
     */
    @Override
    public OnlineValueCalculatorAdapter createOnlineValueCalculator(String indicatorName, String alias, long time,
                                                                    Consumer<Object> consumer,
                                                                    InvalidateInterface invalidateInterface) {
        // No data interface yet, so an adapter that overrides nothing is returned.
        if (dataStructure == null) {
            return new OnlineValueCalculatorAdapter() {};
        }
        CorreltionTrackerSingleInstrumentSettings instrumentSettings = getInstrumentSettings(alias);
        String overlaidAlias = indicatorAliases.get(indicatorName);

        long resetInterval = instrumentSettings.getResetInterval().toNs();
        // Period containing time, computed as in calculateValuesInRange; nextTimeToRecenter below
        // starts at the end of this period.
        long lastPeriodBeginning = time - time % resetInterval;

        return new OnlineValueCalculatorAdapter() {

            long intervalWidth;
            // A value of -1 means the windows are not built yet; trade and depth callbacks ignore
            // events until it changes.
            int numIntervals = -1;
            // Left edge seen at the last accepted call; it starts at 0.
            long currentTimeAtLeft;

            // Books kept from buildPriceSeries so that live depth updates continue from the
            // historical state.
            OrderBook fullOrderBook = null;
            OrderBook overlayedOrderBook = null;

            long nextTimeToRecenter = lastPeriodBeginning + resetInterval;

            // Base prices the current line is measured against. They are set when the windows are
            // built and replaced at each period recenter.
            double lastPeriodBeginningRefValue;
            double lastPeriodBeginningHostValue;

            DoubleSeries hostedPriceSeries;
            DoubleSeries overlayedPriceSeries;

            @Override
            public synchronized void onIntervalWidth(long intervalWidthNanos) {
                this.intervalWidth = intervalWidthNanos;
            }

            @Override
            public void onLeftTimeChanged(long leftTime) {
                // A left edge that moves backwards cannot be handled by sliding the windows, so
                // the indicator is invalidated.
                if (leftTime < currentTimeAtLeft) {
                    Log.warn("Invalid onLeftTimeChanged order");
                    invalidateInterface.invalidate();
                    return;
                }

                boolean callInvalidate = false;

                synchronized (this) {
                    // Whole intervals the left edge moved, capped at numIntervals - 1 so that at
                    // least one value is kept. Example: a 25 s move with 10 s intervals gives a
                    // shift of 2.
                    int shift = (int) ((leftTime - currentTimeAtLeft) / intervalWidth);
                    int actualShift = Math.min(numIntervals - 1, shift);

                    // A negative shift only matters after initialization. Before it, numIntervals
                    // - 1 is -2 and this check is skipped.
                    if (actualShift < 0 && numIntervals != -1) {
                        Log.warn("Invalid data:" + currentTimeAtLeft + " " + intervalWidth + " " + leftTime + " "
                                + numIntervals);
                        invalidateInterface.invalidate();
                        return;
                    }

                    // Updated before the early returns below, so an empty or oversized first build
                    // still records the edge.
                    currentTimeAtLeft = leftTime;

                    if (numIntervals == -1) {
                        long numIntervalsLongValue = (time - leftTime) / intervalWidth;

                        // The window is capped at 12000 intervals; a larger request leaves the
                        // calculator uninitialized.
                        if (numIntervalsLongValue > 12000) {
                            Log.warn("Online indicator creation error detected");
                            return;
                        }
                        // When time is less than one interval past the left edge, nothing is built
                        // and a later call tries again.
                        if (numIntervalsLongValue == 0) {
                            return;
                        }

                        numIntervals = (int) numIntervalsLongValue;

                        // Fresh books are handed to buildPriceSeries so that they end up holding
                        // the book state at the right end of the window.
                        fullOrderBook = new OrderBook();
                        overlayedOrderBook = new OrderBook();

                        PriceCalculationMode pricCalcMode = instrumentSettings.getPriceCalculationMode();
                        hostedPriceSeries =
                                buildPriceSeries(leftTime, intervalWidth, numIntervals,
                                        alias, pricCalcMode, fullOrderBook);
                        overlayedPriceSeries =
                                buildPriceSeries(leftTime, intervalWidth, numIntervals,
                                        overlaidAlias, pricCalcMode, overlayedOrderBook);

                        // Bases are chosen the same way as in calculateValuesInRange.
                        if (instrumentSettings.getCenteringMode() == CenteringMode.PERIOD) {
                            lastPeriodBeginningHostValue = firstValidPrice(lastPeriodBeginning, resetInterval,
                                    numIntervals, alias, pricCalcMode);
                            lastPeriodBeginningRefValue = firstValidPrice(lastPeriodBeginning, resetInterval,
                                    numIntervals, overlaidAlias, pricCalcMode);
                        } else {
                            lastPeriodBeginningHostValue = hostedPriceSeries.values.get(0);
                            lastPeriodBeginningRefValue = overlayedPriceSeries.values.get(0);
                        }

                    } else {
                        // Gap between the host price and the overlay line at the new left edge:
                        // host, minus host base, minus the overlaid relative move times the host
                        // base. Example: bases host 50 and ref 100 with ref 110 and host 56 give
                        // 56 - 50 - 5 = 1, so the windows are kept. Host 58 gives 3, which exceeds
                        // 2 and forces a recalculation in left-edge mode.
                        double partialIndicatorValue =
                                hostedPriceSeries.values.get(actualShift) - lastPeriodBeginningHostValue;
                        partialIndicatorValue -= (overlayedPriceSeries.values.get(actualShift)
                                - lastPeriodBeginningRefValue) / lastPeriodBeginningRefValue
                                * lastPeriodBeginningHostValue;
                        // A NaN deviation also counts as erroneous
                        boolean erroneousRecentering = instrumentSettings.getCenteringMode() != CenteringMode.PERIOD
                                && !(Math.abs(partialIndicatorValue) <= 2);
                        if (erroneousRecentering) {
                            callInvalidate = true;
                        } else {
                            // Values at the right end, repeated to refill each window to
                            // numIntervals after the oldest actualShift values are dropped.
                            double lastValueOfRefInst = overlayedPriceSeries.values.get(numIntervals - 1);
                            double lastValueOfHostInst = hostedPriceSeries.values.get(numIntervals - 1);

                            // subList clear removes the first actualShift entries from the backing
                            // list in place.
                            overlayedPriceSeries.values.subList(0, actualShift).clear();
                            hostedPriceSeries.values.subList(0, actualShift).clear();

                            for (int i = 0; i < actualShift; i++) {
                                overlayedPriceSeries.values.add(lastValueOfRefInst);
                                hostedPriceSeries.values.add(lastValueOfHostInst);
                            }
                        }
                    }

                }
                // Invalidation runs after the synchronized block, so the calculator's monitor is
                // not held while it runs.
                if (callInvalidate) {
                    invalidateInterface.invalidateSynchronous();
                    return;
                }

            }

            @Override
            public synchronized void onUserMessage(Object data) {
                // Current-time events matter only once the windows exist and the strategy is
                // running.
                if (data instanceof CurrentTimeUserMessage && running && hostedPriceSeries != null
                        && overlayedPriceSeries != null) {
                    long currentTime = provider.getCurrentTime();
                    // PERIOD recenter: once the current time reaches the period end, the next end
                    // moves forward by one interval and the newest prices of both windows become
                    // the bases. The host value sent with a LineBreaker starts a new segment at
                    // the host price. If several periods passed, each event advances only one
                    // interval, so later events catch up.
                    if (currentTime >= nextTimeToRecenter
                            && instrumentSettings.getCenteringMode() == CenteringMode.PERIOD) {
                        nextTimeToRecenter += resetInterval;
                        lastPeriodBeginningRefValue = ValueLists.lastValue(overlayedPriceSeries.values);
                        lastPeriodBeginningHostValue = ValueLists.lastValue(hostedPriceSeries.values);
                        consumer.accept(new OnlineCalculatable.ValueBundle(lastPeriodBeginningHostValue,
                                Collections.singletonList(new LineBreaker())));
                    }
                }
            }

            @Override
            public synchronized void onTrade(String eventAlias, double price, int size, TradeInfo tradeInfo) {
                // Until the windows exist there are no bases to measure against, so events are
                // dropped.
                if (numIntervals == -1 || hostedPriceSeries == null || overlayedPriceSeries == null) return;
                // Trades count only in last-trade mode. An overlaid trade emits a point and
                // becomes the window's newest value. A host trade only updates the host window,
                // which feeds the next period recenter and the left-edge check.
                if (instrumentSettings.getPriceCalculationMode() == PriceCalculationMode.LAST_TRADE) {
                    if (eventAlias.equals(overlaidAlias)) {
                        consumer.accept(
                                computeRelativeValue(lastPeriodBeginningRefValue, lastPeriodBeginningHostValue,
                                        price));
                        overlayedPriceSeries.values.set(numIntervals - 1, price);
                    } else if (eventAlias.equals(alias)) {
                        hostedPriceSeries.values.set(numIntervals - 1, price);
                    }
                }
            }

            @Override
            public synchronized void onDepth(String eventAlias, boolean isBid, int price, int size) {
                // Events arriving before the windows exist are dropped, as with trades.
                if (numIntervals == -1 || hostedPriceSeries == null || overlayedPriceSeries == null) return;
                boolean overlayedEvent = eventAlias.equals(overlaidAlias);
                boolean hostEvent = eventAlias.equals(alias);
                if (overlayedEvent || hostEvent) {
                    // In mid-price mode each event updates the book of its own instrument, which
                    // buildPriceSeries seeded. Only overlaid changes emit a point; host changes
                    // just update the host window's newest value.
                    if (instrumentSettings.getPriceCalculationMode() == PriceCalculationMode.MID_PRICE) {
                        OrderBook book = overlayedEvent ? overlayedOrderBook : fullOrderBook;
                        book.onUpdate(isBid, price, size);
                        double midPrice = book.getMidPriceOrNan();
                        if (overlayedEvent) {
                            consumer.accept(computeRelativeValue(lastPeriodBeginningRefValue,
                                    lastPeriodBeginningHostValue, midPrice));
                            overlayedPriceSeries.values.set(numIntervals - 1, midPrice);
                        } else if (eventAlias.equals(alias)) {
                            hostedPriceSeries.values.set(numIntervals - 1, midPrice);
                        }
                    }
                }
            }

        };
    }

    /**
     * Builds three panels for the host: price calculation, reference points and overlaid
     * instruments. Each control writes its setting, rebuilds all indicators and saves. All panels
     * are disabled when the strategy is not running or is not enabled for this alias.
     */
    @Override
    public StrategyPanel[] getCustomGuiFor(String alias, String indicatorName) {

        CorreltionTrackerSingleInstrumentSettings settings = getInstrumentSettings(alias);

        boolean enable = running && settings.isEnabled();

        final StrategyPanel panel = new StrategyPanel("Overlaid instruments", new GridBagLayout());

        JButton add = new JButton("Add");
        JPopupMenu popup = new JPopupMenu();
        add.addActionListener(e -> {
            popup.show(add, 0, add.getHeight());
        });

        JRadioButton lastTrade = new JRadioButton("Last trade",
                settings.getPriceCalculationMode() == PriceCalculationMode.LAST_TRADE);
        lastTrade.setToolTipText("Price of the last trade");

        JRadioButton priceMid = new JRadioButton("Mid price",
                settings.getPriceCalculationMode() == PriceCalculationMode.MID_PRICE);
        priceMid.setToolTipText("Average of best bid and best ask prices");

        ActionListener listenerPCM = e -> {
            settings.setPriceCalculationMode(lastTrade.isSelected() ? PriceCalculationMode.LAST_TRADE
                    : PriceCalculationMode.MID_PRICE);
            refreshOverlays();
            saveSettings();
        };
        lastTrade.addActionListener(listenerPCM);
        priceMid.addActionListener(listenerPCM);

        ButtonGroup priceCalcGroup = new ButtonGroup();
        priceCalcGroup.add(lastTrade);
        priceCalcGroup.add(priceMid);

        JRadioButton leftBorder = new JRadioButton("Left edge of the chart");
        leftBorder.setToolTipText(
                "Recentering will be performed in a way to keep values on the left edge of chart approximately the same");
        leftBorder.setSelected(settings.getCenteringMode() == CenteringMode.LEFT_EDGE);
        leftBorder.addActionListener(e -> {
            settings.setCenteringMode(CenteringMode.LEFT_EDGE);
            refreshOverlays();
            saveSettings();
        });

        JRadioButton reset = new JRadioButton("Reset each");
        reset.setToolTipText(
                "Specify the time frame at which indicator value will be matched to host instrument");

        reset.setSelected(settings.getCenteringMode() == CenteringMode.PERIOD);
        reset.addActionListener(e -> {
            settings.setCenteringMode(CenteringMode.PERIOD);
            refreshOverlays();
            saveSettings();
        });

        ButtonGroup resetModeGroup = new ButtonGroup();
        resetModeGroup.add(leftBorder);
        resetModeGroup.add(reset);

        JComboBox<ResetInterval> rstInterval = new JComboBox<>(ResetInterval.values());
        rstInterval.setSelectedItem(settings.getResetInterval());
        rstInterval.addActionListener(e -> {
            settings.setResetInterval((ResetInterval) rstInterval.getSelectedItem());
            refreshOverlays();
            saveSettings();
        });

        // One constraints object is reused and changed across all layout calls, so each add sets
        // the fields it depends on.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1;
        constraints.insets = new Insets(5, 5, 5, 5);
        constraints.fill = GridBagConstraints.HORIZONTAL;

        // Fixed minimum width; the remove buttons and popup items size themselves from the Add
        // button.
        add.setMinimumSize(new Dimension(177, add.getMinimumSize().height));

        // Fills the overlaid-instruments panel and popup now; both are rebuilt in place when pairs
        // are added or removed.
        populateOverlayPanel(panel, alias, add, popup);
        StrategyPanel activeInstrumentPanel =
                new StrategyPanel("Price calculation", new GridBagLayout());
        {
            activeInstrumentPanel.setLayout(new GridBagLayout());

            constraints.weightx = 1.0;
            constraints.gridx = 0;
            activeInstrumentPanel.add(lastTrade, constraints);
            constraints.weightx = 1.0;
            constraints.gridx = 1;
            activeInstrumentPanel.add(priceMid, constraints);
        }
        StrategyPanel referencePointPanel =
                new StrategyPanel("Reference points", new GridBagLayout());
        {
            referencePointPanel.setLayout(new GridBagLayout());

            constraints.weightx = 0.0;
            constraints.gridx = 0;
            constraints.gridy = 0;
            referencePointPanel.add(leftBorder, constraints);

            constraints.weightx = 0.0;
            constraints.gridx = 0;
            constraints.gridy = 1;
            referencePointPanel.add(reset, constraints);

            constraints.weightx = 1.0;
            constraints.gridx = 1;
            constraints.gridy = 1;
            referencePointPanel.add(rstInterval, constraints);
        }

        StrategyPanel[] panels = {
                activeInstrumentPanel, referencePointPanel, panel
        };

        if (!enable) {
            for (StrategyPanel strategyPanel : panels) {
                GuiUtils.setPanelEnabled(strategyPanel, false);
            }
        }
        return panels;
    }

    /**
     * Rebuilds the panel from scratch: a header with the Add button, then one row per configured
     * overlay, or a hint when there is none. It then refills the popup with instruments that can
     * still be added. Row and popup actions call this method again to redraw after changing
     * settings.
     */
    private StrategyPanel populateOverlayPanel(StrategyPanel panel, String alias, JButton add, JPopupMenu popup) {
        panel.removeAll();
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1;
        constraints.insets = new Insets(5, 5, 5, 5);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        panel.setLayout(new GridBagLayout());
        constraints.weightx = 0;
        constraints.gridx = 0;
        panel.add(new JLabel("Instruments to display over this one:"), constraints);
        constraints.weightx = 0;
        constraints.gridx = 1;
        constraints.insets = new Insets(5, 5, 5, 5);
        panel.add(add, constraints);
        constraints.weightx = 1;
        constraints.gridx = 0;
        constraints.gridwidth = 2;

        CorreltionTrackerSingleInstrumentSettings instrumentSettings = getInstrumentSettings(alias);

        Map<String, InstrumentPairSettings> aliasesToOverlay = instrumentSettings.getAliasesToOverlay();
        Set<Entry<String, InstrumentPairSettings>> entrySet = aliasesToOverlay.entrySet();

        if (entrySet.isEmpty()) {
            constraints.gridy++;
            panel.add(
                    new JLabel("Press \"Add\" and select instrument you want to see here"),
                    constraints);
        } else {
            // Color access for the rows. Writes go to setColor, which also saves. Reads fall back
            // to the given default when the host has no saved color.
            IndicatorColorInterface indicatorColorInterface = new IndicatorColorInterface() {

                @Override
                public void set(String colorKey, Color color) {
                    setColor(alias, colorKey, color);
                }

                @Override
                public Color getOrDefault(String colorKey, Color defaultColor) {
                    Color color = instrumentSettings.getColor(colorKey);
                    return color == null ? defaultColor : color;
                }

                @Override
                public void addColorChangeListener(ColorsChangedListener listener) {
                }
            };

            for (Entry<String, InstrumentPairSettings> entry : entrySet) {
                constraints.gridy++;

                final String instrSubscription = entry.getKey();
                InstrumentPairSettings instrumentPairSettings = entry.getValue();
                Color defaultColor = ColorGenerator.colorFor(alias, instrSubscription);
                // The callbacks, in order, remove the pair and redraw, rebuild the indicators
                // without saving, and store a new line style.
                CorrelationTrackerSettingsPanel instrumentPanel =
                        new CorrelationTrackerSettingsPanel(alias, instrSubscription, indicatorColorInterface,
                                defaultColor, () -> {
                                    // Removes from the live settings map, so the saveSettings call
                                    // below persists the removal.
                                    aliasesToOverlay.remove(instrSubscription);
                                    populateOverlayPanel(panel, alias, add, popup);
                                    refreshOverlays();
                                    saveSettings();
                                }, () -> {
                                    refreshOverlays();
                                }, instrumentPairSettings.getLineStyle(), lineStyle -> {
                                    instrumentPairSettings.setLineStyle(lineStyle);
                                    refreshOverlays();
                                    saveSettings();
                                });

                instrumentPanel.removeButton.setMinimumSize(add.getMinimumSize());
                panel.add(instrumentPanel, constraints);

                // Pairs whose overlaid instrument is not subscribed stay listed but are disabled,
                // except for their remove button.
                if (!instrumentInfos.containsKey(instrSubscription)) {
                    GuiUtils.setPanelEnabled(instrumentPanel, false);
                    instrumentPanel.removeButton.setEnabled(true);
                    instrumentPanel.applyTooltip(
                            "You need to subscribe to this instrument to\n see it on the chart or edit settings");
                }
            }
        }
        panel.revalidate();

        popup.removeAll();
        // Offered instruments are subscribed, not already overlaid, and not the host itself.
        for (String instrument : instrumentInfos.keySet()) {
            if (!aliasesToOverlay.containsKey(instrument) && !instrument.equals(alias)) {
                JMenuItem item = new JMenuItem(instrument) {

                    @Override
                    public Dimension getPreferredSize() {
                        Dimension preferredSize = super.getPreferredSize();
                        // Items are at least as wide as the Add button.
                        preferredSize.width =
                                Math.max(preferredSize.width, add.getSize().width);
                        return preferredSize;
                    }
                };

                popup.add(item);
                item.addActionListener(e -> {
                    // New pairs start with default pair settings.
                    instrumentSettings.getAliasesToOverlay().put(instrument, new InstrumentPairSettings());
                    refreshOverlays();
                    saveSettings();
                    populateOverlayPanel(panel, alias, add, popup);
                });
            }
        }
        // Add is disabled when nothing is left to offer.
        add.setEnabled(popup.getComponentCount() > 0);
        return panel;
    }

    @Override
    public void acceptSettingsInterface(SettingsAccess settingsAccess) {
        this.settingsAccess = settingsAccess;
    }

    /**
     * Loads once; missing stored settings yield a new default object. It needs settingsAccess, so
     * acceptSettingsInterface must have run first.
     */
    private CorrelationTrackerSettings loadSettings() {
        if (settings == null) {
            CorrelationTrackerSettings instrumentsSettings =
                    settingsAccess.getSettings(null, StrategyCorrelationTracker.class.getCanonicalName(),
                            CorrelationTrackerSettings.class);
            this.settings = instrumentsSettings == null ? new CorrelationTrackerSettings() : instrumentsSettings;

        }
        return settings;
    }

    private void saveSettings() {
        // Stored under the class's canonical name with a null alias, so one object holds the
        // settings for every host.
        settingsAccess.setSettings(null, StrategyCorrelationTracker.class.getCanonicalName(), settings,
                CorrelationTrackerSettings.class);

    }

    /**
     * A missing alias gets a default entry inserted into the shared settings; it is persisted only
     * by a later saveSettings.
     */
    private CorreltionTrackerSingleInstrumentSettings getInstrumentSettings(String alias) {
        Map<String, CorreltionTrackerSingleInstrumentSettings> instruments = loadSettings().getInstruments();
        instruments.putIfAbsent(alias,
                new CorreltionTrackerSingleInstrumentSettings());
        return instruments.get(alias);
    }

    /**
     * Enabling or disabling a host adds or removes its indicators through a full rebuild, then
     * saves.
     */
    @Override
    public void onStrategyCheckboxEnabled(String alias, boolean enabled) {
        getInstrumentSettings(alias).setEnabled(enabled);
        refreshOverlays();
        saveSettings();
    }

    @Override
    public boolean isStrategyEnabled(String alias) {
        return getInstrumentSettings(alias).isEnabled();
    }

    /**
     * Colors are stored per host under the indicator name and saved immediately.
     */
    @Override
    public void setColor(String alias, String indicatorName, Color color) {
        getInstrumentSettings(alias).setColor(indicatorName, color);
        saveSettings();
    }

    /**
     * Returns white when no color is stored for this indicator.
     */
    @Override
    public Color getColor(String alias, String indicatorName) {
        Color color = getInstrumentSettings(alias).getColor(indicatorName);
        if (color == null) {
            return Color.WHITE;
        }
        return color;

    }

    /**
     * Accepts listeners without storing them.
     */
    @Override
    public void addColorChangeListener(ColorsChangedListener listener) {

    }

    /**
     * HTML snippet with a hyperlink to more information about the study.
     */
    @Override
    public String getDescription() {
        return "For more information <a href='https://www.vendor.example/api/v1/redirect/studies/correlation-tracker'"
                + "style=\"color: #FFFFFF\">click here</a>.";
    }

    /**
     * Per-host record of registered overlays, keyed by overlaid alias. removeAllOverlays walks
     * these keys to send remove messages.
     */
    static class InstrumentOverlays {
        private InstrumentOverlays() {}

        private Map<String, PairState> overlays = new HashMap<>();
    }

    /**
     * Has no fields; only its presence in InstrumentOverlays matters.
     */
    static class PairState {
        private PairState() {}
    }

}

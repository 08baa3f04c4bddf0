/*
 * Draws a per-instrument line of the theoretical average price of the user's position, computed
 * from order updates and executions. Historic values come from calculateValuesInRange, which
 * replays order events from the data structure obtained after the layer chain is created. Live
 * values come from an online calculator that folds each new execution into a DifferenceAverager
 * and pushes its average. Both paths share per-alias maps of pip size and order side, so
 * onInstrumentAdded must record pips before either runs. Enable state and colors live in per-alias
 * settings that are loaded through SettingsAccess and cached; syncIndicatorState persists them and
 * adds or removes the chart indicator to match.
 */
package velox.api.layer1.layers.theoreticalaverage;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import velox.api.layer1.Layer1ApiAdminAdapter;
import velox.api.layer1.Layer1ApiFinishable;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.Layer1ApiInstrumentSpecificEnabledStateProvider;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.Layer1CustomPanelsGetter;
import velox.api.layer1.Layer1Descripted;
import velox.api.layer1.annotations.Layer1Attachable;
import velox.api.layer1.annotations.Layer1ChartControlVisbility;
import velox.api.layer1.annotations.Layer1StrategyDateLicensed;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.common.ListenableHelper;
import velox.api.layer1.common.Log;
import velox.api.layer1.config.beans.TheoreticalAverageSettings;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.datastructure.events.OrderExecutedEvent;
import velox.api.layer1.datastructure.events.OrderUpdatedEvent;
import velox.api.layer1.datastructure.events.OrderUpdatesExecutionsAggregationEvent;
import velox.api.layer1.layers.strategies.interfaces.CalculatedResultListener;
import velox.api.layer1.layers.strategies.interfaces.InvalidateInterface;
import velox.api.layer1.layers.strategies.interfaces.Layer1IndicatorColorInterface;
import velox.api.layer1.layers.strategies.interfaces.OnlineCalculatable;
import velox.api.layer1.layers.strategies.interfaces.OnlineValueCalculatorAdapter;
import velox.api.layer1.messages.UserMessageLayersChainCreatedTargeted;
import velox.api.layer1.messages.indicators.AliasFilter;
import velox.api.layer1.messages.indicators.DataStructureInterface;
import velox.api.layer1.messages.indicators.DataStructureInterface.StandardEvents;
import velox.api.layer1.messages.indicators.DataStructureInterface.TreeResponseInterval;
import velox.api.layer1.messages.indicators.IndicatorColorInterface;
import velox.api.layer1.messages.indicators.IndicatorColorScheme;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.api.layer1.messages.indicators.SettingsAccess;
import velox.api.layer1.settings.Layer1ConfigSettingsInterface;
import velox.bookmap.Annotated;
import velox.bookmap.DataStructureRequestMessage;
import velox.bookmap.DifferenceAverager;
import velox.bookmap.Tagged;
import velox.bookmap.TheoreticalAverageStyle;
import velox.colors.ColorsChangedListener;
import velox.gui.StrategyPanel;
import velox.gui.colors.ColorsConfigItem;
import velox.gui.utils.GuiUtils;

@Layer1Attachable
@Layer1StrategyName("Theoretical Average")
@Layer1StrategyDateLicensed("TheoreticalAveragePriceAddon")
@Layer1ChartControlVisbility
@Annotated
@Tagged
public class Layer1ApiTheoreticalAveragePrice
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
     * Fallback color for the line, used in the color scheme and whenever the settings hold no
     * color.
     */
    public final static Color defaultColor = Color.YELLOW;

    private Layer1ApiProvider provider;
    /**
     * Pip size per alias, filled by onInstrumentAdded; both calculators throw
     * IllegalStateException when their alias has no entry.
     */
    private Map<String, Double> pipsByAlias = new ConcurrentHashMap<>();
    /**
     * Per alias, maps order id to side (true for buy). Executions count only for ids found here,
     * so an execution whose order update was never seen is ignored.
     */
    private Map<String, Map<String, Boolean>> buyFlagsByAlias = new ConcurrentHashMap<>();
    private DataStructureInterface dataStructure;
    private TheoreticalAverageStyle settingsHelper = new TheoreticalAverageStyle();
    /**
     * Invalidation callbacks keyed by the indicator name passed to createOnlineValueCalculator;
     * invalidateIndicator reaches them through the full names stored in indicatorNames.
     */
    private Map<String, InvalidateInterface> invalidators = new ConcurrentHashMap<>();
    /**
     * Cleared by finish and set again when the layer chain is created. While false, addIndicator
     * records the name without sending it, and the settings panel is disabled.
     */
    private volatile boolean running = true;
    /**
     * Alias to the full indicator name built by addIndicator; syncIndicatorState treats the
     * presence of a key as the indicator being shown.
     */
    private Map<String, String> indicatorNames = new HashMap<>();
    private SettingsAccess settingsAccess;
    /**
     * Cache filled lazily by getSettings; its objects are changed in place and written back by
     * syncIndicatorState. It also serves as the lock for settings access.
     */
    private Map<String, TheoreticalAverageSettings> settingsByAlias = new HashMap<>();
    private List<ColorsChangedListener> colorListeners = new ArrayList<>();

    public Layer1ApiTheoreticalAveragePrice(Layer1ApiProvider provider) {
        this.provider = provider;
        ListenableHelper.addListeners(provider, this);
    }

    /**
     * Builds one panel with a width spinner and a color picker for the alias. The panel is greyed
     * out when the module is finished or the alias is disabled.
     */
    @Override
    public StrategyPanel[] getCustomGuiFor(String alias, String indicatorFullName) {
        StrategyPanel panel = new StrategyPanel("Theoretical Average", new GridBagLayout());

        TheoreticalAverageSettings settings = getSettings(alias);
        boolean isEnabled = running && settings.isEnabled();

        panel.setLayout(new GridBagLayout());

        JLabel label = new JLabel("Line width: ");

        // Width ranges from 1 to 10 in steps of 1, starting at the current shared width.
        JSpinner spinner = new JSpinner(new SpinnerNumberModel(settingsHelper.getWidth(), 1, 10, 1));
        spinner.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                int newWidth = (Integer) spinner.getValue();
                // settingsHelper is one instance for all aliases, so the new width applies to
                // every alias, but only this alias's indicator is re-sent. The line style is
                // passed only when an indicator is added, hence the remove followed by add.
                settingsHelper.setWidth(newWidth);
                if (settings.isEnabled()) {
                    removeIndicator(alias);
                    addIndicator(alias);
                }
            }
        });

        IndicatorColorInterface colorInterface = new IndicatorColorInterface() {
            @Override
            public void set(String colorName, Color color) {
                setColor(alias, colorName, color);
            }

            @Override
            public Color getOrDefault(String colorName, Color defaultColor) {
                Color result = getColor(alias, colorName);
                if (result == null) {
                    result = defaultColor;
                }
                return result;
            }

            @Override
            public void addColorChangeListener(ColorsChangedListener listener) {

            }
        };
        ColorsConfigItem config = new ColorsConfigItem("Theoretical avg color", "Theoretical Average", true,
                settingsHelper.getColor(), colorInterface, new ColorsChangedListener() {
                    @Override
                    public void onColorsChanged() {
                        // A new color first redraws through the invalidator if the alias has an
                        // indicator; the empty-name lookup otherwise finds nothing.
                        // invalidateIndicator then redraws or logs a warning when none is
                        // registered, and finally the listeners added through
                        // addColorChangeListener are notified.
                        InvalidateInterface invalidator = invalidators.get(indicatorNames.getOrDefault(alias, ""));
                        if (invalidator != null) {
                            invalidator.invalidate();
                        }
                        invalidateIndicator(alias);
                        notifyColorsChanged();
                    }
                });

        GridBagConstraints c = new GridBagConstraints();

        // Row 0 holds the label and spinner side by side; row 1 holds the color item spanning both
        // columns.
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 15, 5, 5);
        panel.add(label, c);

        c.gridx = 1;
        c.gridy = 0;
        c.gridwidth = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        panel.add(spinner, c);

        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 2;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 5, 5, 5);
        panel.add(config, c);

        StrategyPanel[] result = new StrategyPanel[] {panel};

        if (!isEnabled) {
            for (StrategyPanel p : result) {
                GuiUtils.setPanelEnabled(p, false);
            }
        }

        return result;
    }

    @Override
    public void onUserMessage(Object data) {
        // Reacts only to the chain-created message aimed at exactly this class. The data structure
        // arrives later through the callback, and until then both calculators produce nothing.
        if (data.getClass() == UserMessageLayersChainCreatedTargeted.class
                && ((UserMessageLayersChainCreatedTargeted) data).targetClass == this.getClass()) {
            provider.sendUserMessage(new DataStructureRequestMessage((DataStructureInterface dataStructure) -> {
                this.dataStructure = dataStructure;
            }));
            // Re-arms the module after an earlier finish, so addIndicator sends again.
            running = true;
        }
    }

    /**
     * Picks the aggregated order event of an interval; the cast assumes the ORDER entry holds that
     * type.
     */
    private OrderUpdatesExecutionsAggregationEvent getOrderEvent(TreeResponseInterval response) {
        return (OrderUpdatesExecutionsAggregationEvent) response.events
                .get(StandardEvents.ORDER.toString());
    }

    /**
     * Folds one fill into the averager by side: buys add to the positive count and sum, sells to
     * the negative ones, and the net count moves by plus or minus the size. The sum added is size
     * times price. Example: buy 2 at 100 gives net 2 and positive sum 200. A later sell of 2 at
     * 105 adds negative sum 210 and brings net to 0, which resets the averager so the next
     * position starts fresh.
     */
    public void applyExecution(DifferenceAverager averager, ExecutionInfo executionInfo,
            Map<String, Boolean> buyFlags) {
        Boolean isBuy = buyFlags.get(executionInfo.orderId);
        if (isBuy != null) {
            int countDelta = executionInfo.size;
            int size = executionInfo.size;
            double price = size * executionInfo.price;
            if (isBuy) {
                averager.addPositiveCount(size);
                averager.addPositiveSum(price);
            } else {
                countDelta = -countDelta;
                averager.addNegativeCount(size);
                averager.addNegativeSum(price);
            }
            averager.addCount(countDelta);
            if (averager.count == 0) {
                averager.reset();
            }
        }
    }

    /**
     * Replays a batch in collection order. Recording sides before later executions in the same
     * batch lets a fill find its order. An unknown event type throws IllegalArgumentException and
     * aborts the whole calculation.
     */
    private void applyOrderEvents(DifferenceAverager averager,
            OrderUpdatesExecutionsAggregationEvent orderEvent, Map<String, Boolean> buyFlags) {
        Collection<?> orderUpdates = orderEvent.orderUpdates;
        for (Object orderUpdate : orderUpdates) {
            if (orderUpdate instanceof OrderUpdatedEvent) {
                OrderUpdatedEvent orderUpdateEvent = (OrderUpdatedEvent) orderUpdate;
                buyFlags.put(orderUpdateEvent.orderInfoUpdate.orderId,
                        orderUpdateEvent.orderInfoUpdate.isBuy);
            } else if (orderUpdate instanceof OrderExecutedEvent) {
                OrderExecutedEvent executionEvent = (OrderExecutedEvent) orderUpdate;
                applyExecution(averager, executionEvent.executionInfo, buyFlags);
            } else {
                throw new IllegalArgumentException("Unknown event: " + orderUpdate);
            }
        }
    }

    /**
     * Gives the listener one average per interval. The data structure returns intervalsNumber plus
     * one responses: index 0 only seeds the averager with events before the range, and each of
     * indices 1 to intervalsNumber adds its events and emits a value. Example: intervalsNumber 3
     * reads indices 0 to 3 and gives 3 values. With zero intervals, or with no data structure yet,
     * it completes at once with no values.
     */
    @Override
    public void calculateValuesInRange(String indicatorName, String instrumentAlias, long t0, long t1,
            int intervalsNumber, CalculatedResultListener listener) {
        if (intervalsNumber == 0 || dataStructure == null) {
            listener.setCompleted();
        } else {
            ArrayList<TreeResponseInterval> responses = dataStructure.get(t0, t1, intervalsNumber,
                    instrumentAlias, StandardEvents.ORDER);

            Double pips = pipsByAlias.get(instrumentAlias);
            if (pips == null) {
                throw new IllegalStateException("Unknown pips for alias " + instrumentAlias);
            }

            // A fresh side map replaces the alias's entry on each call; an online calculator
            // created earlier keeps its own reference to the old map.
            Map<String, Boolean> buyFlags = new HashMap<String, Boolean>();
            buyFlagsByAlias.put(instrumentAlias, buyFlags);
            DifferenceAverager averager = new DifferenceAverager(pips);

            TreeResponseInterval response = responses.get(0);
            OrderUpdatesExecutionsAggregationEvent order = getOrderEvent(response);
            applyOrderEvents(averager, order, buyFlags);

            for (int i = 1; i <= intervalsNumber; i++) {
                response = responses.get(i);
                order = getOrderEvent(response);
                applyOrderEvents(averager, order, buyFlags);
                listener.provideResponse(averager.getAverage());
            }
            listener.setCompleted();
        }
    }

    @Override
    public OnlineValueCalculatorAdapter createOnlineValueCalculator(String indicatorName, String instrumentAlias, long t,
            Consumer<Object> listener, InvalidateInterface invalidateInterface) {
        // Registered even when no data structure is ready, so color changes can still invalidate.
        invalidators.put(indicatorName, invalidateInterface);
        if (dataStructure == null) {
            // This adapter overrides nothing, so it never calls the listener.
            return new OnlineValueCalculatorAdapter() {};
        }

        // Seeds the averager from the state at t; live events continue from there.
        TreeResponseInterval response = dataStructure.get(t, instrumentAlias, StandardEvents.ORDER);

        Double pips = pipsByAlias.get(instrumentAlias);
        if (pips == null) {
            throw new IllegalStateException("Unknown pips for alias " + instrumentAlias);
        }

        // Reuses the side map left by an earlier range calculation for this alias, so orders seen
        // there are still known.
        if (!buyFlagsByAlias.containsKey(instrumentAlias)) {
            buyFlagsByAlias.put(instrumentAlias, new HashMap<>());
        }
        Map<String, Boolean> buyFlags = buyFlagsByAlias.get(instrumentAlias);
        final DifferenceAverager averager = new DifferenceAverager(pips);
        OrderUpdatesExecutionsAggregationEvent order = getOrderEvent(response);
        applyOrderEvents(averager, order, buyFlags);
        final String alias = instrumentAlias;

        return new OnlineValueCalculatorAdapter() {
            @Override
            public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
                // Order updates for other instruments are dropped. Executions are not filtered by
                // alias, but only those whose order id is in this alias's map change the average.
                if (alias.equals(orderInfoUpdate.instrumentAlias)) {
                    buyFlags.put(orderInfoUpdate.orderId, orderInfoUpdate.isBuy);
                }
            }

            @Override
            public void onOrderExecuted(ExecutionInfo executionInfo) {
                applyExecution(averager, executionInfo, buyFlags);
                // Pushes the current average after every fill, including fills that applyExecution
                // ignored.
                listener.accept(averager.getAverage());
            }
        };
    }

    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        // Pips must be stored before addIndicator, since the indicator's calculators look them up.
        pipsByAlias.put(alias, instrumentInfo.pips);
        if (getSettings(alias).isEnabled()) {
            addIndicator(alias);
        }
    }

    @Override
    public void onInstrumentRemoved(String alias) {
        // Does nothing when no indicator was added for the alias.
        removeIndicator(alias);
    }

    @Override
    public void onInstrumentNotFound(String symbol, String exchange, String type) {

    }

    @Override
    public void onInstrumentAlreadySubscribed(String symbol, String exchange, String type) {

    }

    @Override
    public void finish() {
        running = false;
    }

    /**
     * Builds and sends the add-indicator message for one alias. It carries a single named color
     * with no interval boundaries, the current shared line style, and a filter that shows the line
     * only on this alias. The full name after applyNameModifier is recorded even when not running,
     * so syncIndicatorState then counts the indicator as present.
     */
    private void addIndicator(String alias) {
        Layer1ApiUserMessageModifyIndicator request = new Layer1ApiUserMessageModifyIndicator(
                Layer1ApiTheoreticalAveragePrice.class, "Theoretical Average", true,
                new IndicatorColorScheme() {
                    @Override
                    public ColorDescription[] getColors() {
                        return new ColorDescription[] {
                                new ColorDescription(Layer1ApiTheoreticalAveragePrice.class,
                                        "Theoretical avg color", defaultColor, false)};
                    }

                    @Override
                    public String getColorFor(Double value) {
                        return "Theoretical avg color";
                    }

                    @Override
                    public ColorIntervalResponse getColorIntervalsList(double from, double to) {
                        return new ColorIntervalResponse(new String[] {"Theoretical avg color"},
                                new double[] {});
                    }
                }, this, settingsHelper.getLineStyle(), Color.WHITE, Color.BLACK, null, null, null,
                null, null, Layer1ApiUserMessageModifyIndicator.GraphType.PRIMARY, true, true, null,
                this, new AliasFilter() {
                    @Override
                    public boolean isDisplayedForAlias(String passedAlias) {
                        return passedAlias.equals(alias);
                    }
                });
        request.applyNameModifier(alias);
        indicatorNames.put(alias, request.fullName);
        if (running) {
            provider.sendUserMessage(request);
        }
    }

    private void removeIndicator(String alias) {
        // Sends the removal only if a name was recorded, so a second call for the same alias sends
        // nothing.
        if (indicatorNames.remove(alias) != null) {
            Layer1ApiUserMessageModifyIndicator request = new Layer1ApiUserMessageModifyIndicator(
                    Layer1ApiTheoreticalAveragePrice.class, "Theoretical Average", false);
            request.applyNameModifier(alias);
            provider.sendUserMessage(request);
        }
    }

    /**
     * Returns the cached settings object, loading it through settingsAccess on first use.
     * acceptSettingsInterface must therefore have run before any alias is looked up, or the load
     * dereferences null.
     */
    private TheoreticalAverageSettings getSettings(String alias) {
        synchronized (settingsByAlias) {
            TheoreticalAverageSettings result = settingsByAlias.get(alias);
            if (result == null) {
                result = settingsAccess.getSettings(alias, "Theoretical Average",
                        TheoreticalAverageSettings.class);
                settingsByAlias.put(alias, result);
            }
            return result;
        }
    }

    /**
     * Forces a redraw of the alias's line; without a registered invalidator it only logs the names
     * that are registered.
     */
    private void invalidateIndicator(String alias) {
        String indicatorName = indicatorNames.get(alias);
        InvalidateInterface invalidator;
        if (indicatorName != null && (invalidator = invalidators.get(indicatorName)) != null) {
            invalidator.invalidate();
        } else {
            Log.warn("Invalidate failed for Theor Avg " + alias + ", available: "
                    + invalidators.keySet());
        }
    }

    /**
     * Persists the alias's settings and adds or removes the indicator so its presence matches the
     * enabled flag; for example, enabled with no recorded name leads to addIndicator. While
     * finished, both flags stay false, so nothing is saved or changed. The add or remove runs
     * outside the settings lock.
     */
    private void syncIndicatorState(String alias) {
        boolean enabled = false;
        boolean hasIndicator = false;
        synchronized (settingsByAlias) {
            if (running) {
                TheoreticalAverageSettings settings = getSettings(alias);
                enabled = settings.isEnabled();
                hasIndicator = indicatorNames.containsKey(alias);
                settingsAccess.setSettings(alias, "Theoretical Average", settings,
                        TheoreticalAverageSettings.class);
            }
        }
        if (enabled != hasIndicator) {
            if (enabled) {
                addIndicator(alias);
            } else {
                removeIndicator(alias);
            }
        }
    }

    @Override
    public void onStrategyCheckboxEnabled(String alias, boolean isEnabled) {
        // The flag is changed on the cached object and then written back by syncIndicatorState.
        getSettings(alias).setEnabled(isEnabled);
        syncIndicatorState(alias);
    }

    @Override
    public boolean isStrategyEnabled(String alias) {
        return getSettings(alias).isEnabled();
    }

    @Override
    public void acceptSettingsInterface(SettingsAccess accessInterface) {
        this.settingsAccess = accessInterface;
    }

    @Override
    public void setColor(String alias, String indicatorName, Color color) {
        // Stores the color, persists it, then redraws the line in the new color.
        getSettings(alias).setColor(indicatorName, color);
        syncIndicatorState(alias);
        invalidateIndicator(alias);
    }

    @Override
    public Color getColor(String alias, String indicatorName) {
        // Falls back to defaultColor when the alias has no stored color, so the result is never
        // null.
        Color result = getSettings(alias).getColor(indicatorName);
        if (result == null) {
            result = defaultColor;
        }
        return result;
    }

    @Override
    public void addColorChangeListener(ColorsChangedListener listener) {
        // notifyColorsChanged calls these listeners while holding the same lock.
        synchronized (colorListeners) {
            colorListeners.add(listener);
        }
    }

    private void notifyColorsChanged() {
        synchronized (colorListeners) {
            colorListeners.forEach(l -> l.onColorsChanged());
        }
    }

    @Override
    public String getDescription() {
        // Returns an HTML fragment whose help link is styled in white.
        return "For more information <a href='https://help.example/api/v1/redirect/studies/theoretical-average'" +
                "style=\"color: #FFFFFF\">click here</a>.";
    }
}

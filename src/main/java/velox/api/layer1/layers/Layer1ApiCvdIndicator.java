/*
 * Draws cumulative volume delta for each instrument as bottom-panel indicators, with an optional
 * split into separate buyers and sellers lines. The value is bid-aggressor volume minus
 * ask-aggressor volume, counting only trades whose size passes the configured bounds, and measured
 * from the most recent reset point. Historical intervals come from calculateValuesInRange, which
 * reads aggregated trades from the data structure. Live updates come from the calculator built in
 * createOnlineValueCalculator, which is fed by onTrade. Both paths subtract the cumulative delta
 * at the current reset time. Settings are cached per alias; edits pass through saveAndNotify and
 * applySettings, which re-register any indicator whose split layout changed, persist the settings
 * and invalidate the affected indicators. acceptSettingsInterface must run before any instrument
 * or settings callback, and range calculation returns nothing until the layers-chain message has
 * supplied the data structure.
 */
package velox.api.layer1.layers;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.Layer1ApiFinishable;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.Layer1ApiInstrumentSpecificEnabledStateProvider;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.Layer1CustomPanelsGetter;
import velox.api.layer1.Layer1Descripted;
import velox.api.layer1.annotations.Layer1Attachable;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.common.ListenableHelper;
import velox.api.layer1.common.Log;
import velox.api.layer1.config.beans.CvdIndicatorSettings;
import velox.api.layer1.config.beans.CvdSingleIndicatorSettings;
import velox.api.layer1.data.DisconnectionReason;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.LoginFailedReason;
import velox.api.layer1.data.SystemTextMessageType;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.datastructure.events.TradeAggregationEvent;
import velox.api.layer1.layers.strategies.interfaces.CalculatedResultListener;
import velox.api.layer1.layers.strategies.interfaces.InvalidateInterface;
import velox.api.layer1.layers.strategies.interfaces.Layer1IndicatorColorInterface;
import velox.api.layer1.layers.strategies.interfaces.Layer1PriceAxisRangeCalculatable;
import velox.api.layer1.layers.strategies.interfaces.OnlineCalculatable;
import velox.api.layer1.layers.strategies.interfaces.OnlineValueCalculatorAdapter;
import velox.api.layer1.layers.strategies.interfaces.VerticalLine;
import velox.api.layer1.messages.Layer1ApiHistoricalDataLoadedMessage;
import velox.api.layer1.messages.Layer1ApiRequestCurrentTimeEvents;
import velox.api.layer1.messages.UserMessageLayersChainCreatedTargeted;
import velox.api.layer1.messages.indicators.AliasFilter;
import velox.api.layer1.messages.indicators.DataStructureInterface;
import velox.api.layer1.messages.indicators.HorizontalValueLinesInfo;
import velox.api.layer1.messages.indicators.IndicatorColorInterface;
import velox.api.layer1.messages.indicators.IndicatorColorScheme;
import velox.api.layer1.messages.indicators.IndicatorContextMenuInformation;
import velox.api.layer1.messages.indicators.IndicatorDisplayLogic;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.api.layer1.messages.indicators.LimitsCalculator;
import velox.api.layer1.messages.indicators.LimitsResponse;
import velox.api.layer1.messages.indicators.SettingsAccess;
import velox.api.layer1.messages.indicators.ValuesFormatter;
import velox.api.layer1.messages.indicators.WidgetDisplayInfo;
import velox.api.layer1.settings.Layer1ConfigSettingsInterface;
import velox.api.layer1.utils.PriceRangeCalculationHelper;
import velox.bookmap.IndicatorFilter;
import velox.bookmap.IndicatorTabListener;
import velox.bookmap.IndicatorCreationListener;
import velox.bookmap.ThreadUtils;
import velox.bookmap.DataStructureInterfaceRequest;
import velox.bookmap.CvdQueue;
import velox.bookmap.CvdSettingsPanel;
import velox.bookmap.StrategyEchoAlias;
import velox.bookmap.AliasTimestamp;
import velox.bookmap.EchoAliasKey;
import velox.bookmap.RuntimeTagOne;
import velox.bookmap.RuntimeTagThree;
import velox.bookmap.RuntimeTagFour;
import velox.bookmap.ColorPalette;
import velox.bookmap.ReferencePoint;
import velox.bookmap.DurationItem;
import velox.colors.ColorsChangedListener;
import velox.gui.StrategyPanel;
import velox.gui.colors.ColorsConfigItem;

@RuntimeTagThree
@RuntimeTagFour
@Layer1Attachable
@Layer1StrategyName("Cumulative Volume Delta")
@RuntimeTagOne
public class Layer1ApiCvdIndicator implements
    Layer1ApiAdminListener, Layer1ApiInstrumentListener, OnlineCalculatable, Layer1PriceAxisRangeCalculatable,
    Layer1ApiFinishable, Layer1ApiInstrumentSpecificEnabledStateProvider, Layer1IndicatorColorInterface,
    Layer1Descripted, Layer1CustomPanelsGetter, Layer1ConfigSettingsInterface {
    /**
     * 100 ms in nanoseconds, passed into the current-time events request created in the field
     * below.
     */
    private static final long updatePeriodNanos = TimeUnit.MILLISECONDS.toNanos(100);
    /**
     * Only trade events are asked of the data structure, so each response holds a single TRADE
     * entry, which is then cast to TradeAggregationEvent.
     */
    private static final DataStructureInterface.StandardEvents[] requestedEvents =
        new DataStructureInterface.StandardEvents[] {
            DataStructureInterface.StandardEvents.TRADE
        };
    /**
     * Fixed green used for positive values and as the default tooltip background; the split buyers
     * line gets the same RGB by default.
     */
    public static final Color positiveColor = new Color(46, 204, 113);
    public static final Color negativeColor = new Color(231, 76, 60);
    public static final Color zeroLineColor = Color.BLACK;
    private static final Color tooltipTextColor = Color.WHITE;

    /**
     * Host API; every add, remove, echo and time-request message is sent through it.
     */
    private Layer1ApiProvider provider;
    /**
     * Set by acceptSettingsInterface. setInstrumentIndicators, calculateValuesInRange, getSettings
     * and applySettings all use it without a null check, so it has to be set before those run.
     */
    private SettingsAccess settingsAccess;
    /**
     * Guards settingsByInstrument and the add/remove sequences run from applySettings and
     * setInstrumentIndicators. When both locks are held, setInstrumentIndicators takes this one
     * before valuesLock.
     */
    private Object settingsLock = new Object();
    /**
     * Per-alias cache filled lazily by getSettings. Callers change the returned object in place
     * and then pass it to saveAndNotify.
     */
    private Map<String, CvdIndicatorSettings> settingsByInstrument = new HashMap<>();
    /**
     * Maps an "alias#name" indicator key to the handle that redraws that indicator; filled by
     * registerInvalidator and read by invalidateIndicator.
     */
    private Map<String, InvalidateInterface> invalidators = new ConcurrentHashMap<>();

    /**
     * Delivered asynchronously through the DataStructureInterfaceRequest callback. While it is
     * null, both calculation entry points return empty results.
     */
    private DataStructureInterface dataStructure;
    /**
     * Holds the base "alias#name" keys of indicators that are currently registered as a
     * buyers/sellers pair; applySettings compares each indicator's split flag against this set.
     */
    private Set<String> splitIndicatorKeys = new HashSet<>();
    /**
     * Guards the lookup maps below, which the calculation callbacks and the registration code both
     * use.
     */
    private Object valuesLock = new Object();
    /**
     * Full indicator name from the modify message mapped to its "alias#name" key, where name may
     * carry a _buyers or _sellers suffix.
     */
    private Map<String, String> indicatorKeysByFullName = new HashMap<>();

    /**
     * Per-indicator bucket history built by calculateValuesInRange. createOnlineValueCalculator
     * marks it paused once live updates take over.
     */
    private Map<String, CvdQueue> chartValuesByFullName = new HashMap<>();
    private Map<String, String> indicatorNamesByFullName = new HashMap<>();
    private Map<String, String> aliasesByFullName = new HashMap<>();
    private Map<String, String> fullNamesByKey = new HashMap<>();
    /**
     * Concurrent because onTrade reads it on data threads. Every plotted value is divided by the
     * multiplier, which defaults to 1.0 when the alias is unknown.
     */
    private Map<String, Double> sizeMultipliers = new ConcurrentHashMap<>();

    /**
     * One shared request object that is re-sent with setAdd(true) when a chain is created and with
     * setAdd(false) in finish.
     */
    private Layer1ApiRequestCurrentTimeEvents currentTimeRequest = new Layer1ApiRequestCurrentTimeEvents(
        true, 0, updatePeriodNanos);
    /**
     * Weak references keyed by "alias#name", so that the static helpers can refresh an open
     * settings tab without keeping a closed one alive.
     */
    private Map<String, WeakReference<CvdSettingsPanel>> calculatorRefs = new HashMap<>();
    /**
     * Weak reference to the tab container of each alias's settings panel; the static tab helpers
     * call get() on it without a null check.
     */
    private Map<String, WeakReference<IndicatorFilter>> panelRefs = new HashMap<>();

    /**
     * Cleared by finish and set again when the layers chain is created. While false, indicator
     * messages are not sent and settings are not applied.
     */
    private volatile boolean active = true;
    /**
     * True when the latest chain message was marked new; registerIndicator then also echoes the
     * alias.
     */
    private volatile boolean newChain = false;

    /**
     * Memoises the cumulative delta at reset timestamps, so repeated range requests do not query
     * the data structure again.
     */
    private ValueCache valueCache = new ValueCache();

    /**
     * Registers this object for every listener interface it implements, so the provider starts
     * delivering callbacks from this point on.
     */
    public Layer1ApiCvdIndicator(Layer1ApiProvider provider) {
        this.provider = provider;
        ListenableHelper.addListeners(this.provider, this);
    }

    @Override
    public void finish() {
        // The flag is read before it is cleared, so a second finish call sends no further removal
        // messages. Clearing it first also stops live onTrade updates from pushing values.
        boolean isActive = active;
        active = false;
        synchronized (valuesLock) {
            for (Entry<String, String> entry : indicatorNamesByFullName.entrySet()) {
                String indicatorName = entry.getValue();
                String fullName = entry.getKey();
                String alias = aliasesByFullName.get(fullName);
                // Each registered indicator is removed from the chart by sending a modify message
                // with isAdd false.
                if (isActive) {
                    provider.sendUserMessage(createIndicatorMessage(indicatorName, alias, false));
                }
            }

            // Both caches are cleared so that a later chain reloads settings from SettingsAccess
            // and collects fresh redraw handles.
            settingsByInstrument.clear();
            invalidators.clear();
        }

        synchronized (calculatorRefs) {
            calculatorRefs.clear();
        }

        synchronized (panelRefs) {
            panelRefs.clear();
        }

        // Current-time events are unsubscribed using the same request object that subscribed them.
        if (isActive) {
            currentTimeRequest.setAdd(false);
            provider.sendUserMessage(currentTimeRequest);
        }
    }

    /**
     * Drops a side suffix and appends the given text after a dot. It is also used to build colour
     * names, for example ("CVD_buyers", " positive values") gives "CVD. positive values". As a
     * result, a split pair and its unsplit form share colour keys.
     */
    public static String toFullName(String indicatorName, String alias) {
        String baseName;
        if (indicatorName.endsWith("_buyers")) {
            baseName = indicatorName.substring(0, indicatorName.length() - "_buyers".length());
        } else if (indicatorName.endsWith("_sellers")) {
            baseName = indicatorName.substring(0, indicatorName.length() - "_sellers".length());
        } else {
            baseName = indicatorName;
        }
        return baseName + "." + alias;
    }

    /**
     * Builds the add or remove message for a single plotted line, wiring in colours, value
     * formatting, axis limits, context menus and the zero line. With isAdd true it also stores
     * default colours in the settings, which goes through saveAndNotify and re-enters
     * applySettings.
     */
    private Layer1ApiUserMessageModifyIndicator createIndicatorMessage(String indicatorName, String alias,
        boolean isAdd) {
        Layer1ApiUserMessageModifyIndicator message = Layer1ApiUserMessageModifyIndicator
            .builder(Layer1ApiCvdIndicator.class, indicatorName)
            .setIsAdd(isAdd)
            .setIndicatorColorScheme(new IndicatorColorScheme() {

                @Override
                public ColorDescription[] getColors() {
                    // A buyers line declares only the positive colour and a sellers line only the
                    // negative one. An unsplit indicator declares both, and every variant adds the
                    // shared zero-line colour.
                    if (indicatorName.endsWith("_buyers")) {
                        return new ColorDescription[] {
                            new ColorDescription(Layer1ApiCvdIndicator.class,
                                toFullName(indicatorName, " positive values"), positiveColor, false),
                            new ColorDescription(Layer1ApiCvdIndicator.class, " zero line",
                                zeroLineColor, false)
                        };
                    } else if (indicatorName.endsWith("_sellers")) {
                        return new ColorDescription[] {
                            new ColorDescription(Layer1ApiCvdIndicator.class,
                                toFullName(indicatorName, " negative values"), negativeColor, false),
                            new ColorDescription(Layer1ApiCvdIndicator.class, " zero line",
                                zeroLineColor, false)
                        };
                    } else {
                        return new ColorDescription[] {
                            new ColorDescription(Layer1ApiCvdIndicator.class,
                                toFullName(indicatorName, " positive values"), positiveColor, false),
                            new ColorDescription(Layer1ApiCvdIndicator.class,
                                toFullName(indicatorName, " negative values"), negativeColor, false),
                            new ColorDescription(Layer1ApiCvdIndicator.class, " zero line",
                                zeroLineColor, false)
                        };
                    }
                }

                @Override
                public String getColorFor(Double value) {
                    // Split lines use a single colour whatever their sign. For an unsplit line,
                    // zero counts as positive.
                    if (indicatorName.endsWith("_buyers")) {
                        return toFullName(indicatorName, " positive values");
                    } else if (indicatorName.endsWith("_sellers")) {
                        return toFullName(indicatorName, " negative values");
                    }

                    return value >= 0 ? toFullName(indicatorName, " positive values")
                        : toFullName(indicatorName, " negative values");
                }

                @Override
                public ColorIntervalResponse getColorIntervalsList(double minValue, double maxValue) {
                    // For a split line the whole range takes one colour, obtained from
                    // getColorFor(minValue).
                    if (indicatorName.endsWith("_buyers") || indicatorName.endsWith("_sellers")) {
                        return new ColorIntervalResponse(new String[] { getColorFor(minValue) }, new double[] {});
                    }

                    // When the range crosses zero it is cut at 0: for example, min -50 and max 30
                    // give the negative colour below 0 and the positive colour above it. A range
                    // on one side of zero gets the colour of its minimum.
                    if (minValue < 0 && maxValue > 0) {
                        return new ColorIntervalResponse(new String[] {
                            toFullName(indicatorName, " negative values"),
                            toFullName(indicatorName, " positive values")
                        },
                            new double[] {
                                0
                            }
                        );
                    }
                    return new ColorIntervalResponse(new String[] { getColorFor(minValue) },
                        new double[] {});
                }

            })
            .setColorInterface(Layer1ApiCvdIndicator.this)
            .setDefaultTooltipBackgrondColor(positiveColor)
            .setDefaultTooltipTextColor(tooltipTextColor)
            .setIndicatorDisplayLogic(new IndicatorDisplayLogic()
                .setValuesFormatter(new ValuesFormatter() {

                    @Override
                    public String formatWidget(double indicatorValue) {
                        return ThreadUtils.formatVolume(indicatorValue);
                    }

                    @Override
                    public String formatTooltip(double indicatorValue,
                        double intervalLowerBoundary,
                        double intervalHigherBoundary,
                        int precisionPowerOfTen) {

                        return ThreadUtils.formatVolume(indicatorValue);
                    }

                })
                .setLimitsCalculator(new LimitsCalculator() {

                    @Override
                    public LimitsResponse getLimits(double indicatorMinValue, double indicatorMaxValue) {
                        // NaN limits, which occur when there are no values, are passed through
                        // unchanged.
                        if (Double.isNaN(indicatorMinValue) || Double.isNaN(indicatorMaxValue)) {
                            return new LimitsResponse(indicatorMinValue, indicatorMaxValue);
                        }
                        // Example: min 100 and max 200 give a range of 100 and padding of 5, so
                        // the limits become 95 to 205.
                        final double rangeSize = indicatorMaxValue - indicatorMinValue;
                        // pad the range by 5% on each side
                        double upper = indicatorMaxValue + Math.abs(rangeSize * 0.1 / 2);
                        double lower = indicatorMinValue - Math.abs(rangeSize * 0.1 / 2);

                        // Narrow ranges are widened: min and max both 3 pad to 3..3, and this step
                        // turns that into -2..8.
                        if (Math.abs(lower - upper) < 10) {
                            lower -= 5;
                            upper += 5;
                        }

                        // The mode is read from the settings of the alias this message was built
                        // for, so a change of mode applies when limits are next computed.
                        CvdIndicatorSettings settings = getSettings(alias);
                        switch (settings.getPriceRangeMode()) {
                            case COMPACT:
                                break;
                            // Continuing the example of -2..8: the larger magnitude is 8, so the
                            // limits become -8..8.
                            case SYMMETRY: {
                                double max = Math.max(Math.abs(lower), Math.abs(upper));
                                lower = -max;
                                upper = max;
                                break;
                            }
                            // Continuing the example of -2..8: the lower limit becomes min(-5, -2)
                            // = -5 and the upper stays 8, so the axis is always at least -5..5.
                            case INCLUDE_0:
                                lower = Math.min(-5, lower);
                                upper = Math.max(5, upper);
                                break;
                            default:
                                throw new IllegalStateException(
                                    "Unknown price range mode: " + settings.getPriceRangeMode());
                        }

                        return new LimitsResponse(lower, upper);
                    }

                })
            )
            .setGraphType(Layer1ApiUserMessageModifyIndicator.GraphType.BOTTOM)
            .setIsSupportWidget(true)
            .setIsShowColorSettings(false)
            .setOnlineCalculatable(this)
            .setAliasFiler(new AliasFilter() {

                @Override
                public boolean isDisplayedForAlias(String instrumentAlias) {
                    // Each message is bound to a single instrument, so the line is shown only on
                    // the chart of that alias.
                    return instrumentAlias.equals(alias);
                }

            })
            .setWidgetDisplayInfo(new WidgetDisplayInfo(WidgetDisplayInfo.Type.SYMMETRIC, 0))
            .setIndicatorContextMenuInformation(new IndicatorContextMenuInformation() {

                @Override
                public JMenuItem[] getWidgetContextMenuItems() {
                    // "Reset now" adds a reset point at the provider's current time. Per-trade
                    // context menus are handled in getGraphContextMenuItems instead.
                    JMenuItem resetItem = new JMenuItem("Reset now");
                    resetItem.addActionListener(e -> {
                        resetIndicatorAt(Layer1ApiCvdIndicator.this, indicatorName, alias,
                            provider.getCurrentTime());
                    });

                    JMenu rangeMenu = new JMenu("Indicator range");
                    ButtonGroup buttonGroup = new ButtonGroup();
                    JRadioButtonMenuItem sessionButton = new JRadioButtonMenuItem("Session");
                    JRadioButtonMenuItem rangeButton = new JRadioButtonMenuItem("Chart");
                    buttonGroup.add(sessionButton);
                    buttonGroup.add(rangeButton);

                    // Range settings are stored under the base name, so the _buyers or _sellers
                    // suffix is removed before the lookup.
                    CvdIndicatorSettings settings = getSettings(alias);
                    CvdSingleIndicatorSettings ciSettings = settings.getIndicatorsMap()
                        .get(stripSideSuffix(indicatorName));
                    // If the per-indicator settings are missing the widget gets no menu items, and
                    // the available names are logged.
                    if (ciSettings == null) {
                        Log.info("CVD: indicator settings null for " + stripSideSuffix(indicatorName) + " , avaialble "
                            + settings.getIndicatorsMap().keySet());
                        return new JMenuItem[0];
                    }

                    sessionButton.addActionListener(e -> {
                        setChartRange(Layer1ApiCvdIndicator.this, indicatorName, alias, false, ciSettings, settings);
                    });

                    rangeButton.addActionListener(e -> {
                        setChartRange(Layer1ApiCvdIndicator.this, indicatorName, alias, true, ciSettings, settings);
                    });

                    // Only one of the two radio items is preselected, matching the stored
                    // chart-range flag.
                    sessionButton.setSelected(!ciSettings.isChartRange());
                    rangeButton.setSelected(ciSettings.isChartRange());

                    rangeMenu.add(sessionButton);
                    rangeMenu.add(rangeButton);
                    return new JMenuItem[] { resetItem, rangeMenu };
                }

                @Override
                public JMenuItem[] getGraphContextMenuItems(long time) {
                    // The graph menu resets at the clicked time rather than the current time.
                    JMenuItem resetItem = new JMenuItem("Reset here");
                    resetItem.addActionListener(e -> {
                        resetIndicatorAt(Layer1ApiCvdIndicator.this, indicatorName, alias, time);
                    });

                    return new JMenuItem[] { resetItem };
                }

            })
            .setHorizontalValueLinesInfo(new HorizontalValueLinesInfo() {

                @Override
                public Map<Double, String> getHorizontalLines(String instrumentAlias) {
                    // A zero-level line is returned only while highlighting is on. Its colour name
                    // is the shared " zero line" key.
                    Map<Double, String> levels = new HashMap<>();
                    CvdIndicatorSettings settings = getSettings(instrumentAlias);
                    if (settings.isHighlightZeroLine()) {
                        levels.put(0.0, " zero line");
                    }
                    return levels;
                }

            })
            .setIsWidgetEnabledByDefault(true)
            .setIsEnableSettingsFromConfigPopup(true)
            .build();
        // The alias suffix keeps the full names of the same indicator on different instruments
        // distinct.
        message.applyNameModifier("#" + alias);

        if (isAdd) {
            // assign default colors unless the indicator already has them
            Color positive = null;
            Color negative = null;
            Color defaultColor;
            // Named presets give both signs a single colour. The split check below overrides any
            // preset, and any other name ends up with a random palette colour and the palette
            // colour that follows it.
            if (indicatorName.equals("CVD")) {
                defaultColor = new Color(51, 204, 0);
            } else if (indicatorName.equals("CVD 13 Lot") || indicatorName.equals("CVD 13Lot")
                || indicatorName.equals("CVD 5 Lot")) {
                defaultColor = new Color(0, 102, 255);
            } else {
                defaultColor = null;
            }
            if (defaultColor != null) {
                positive = defaultColor;
                negative = defaultColor;
            }
            if (indicatorName.endsWith("_buyers") || indicatorName.endsWith("_sellers")) {
                positive = new Color(46, 204, 113);
                negative = new Color(231, 76, 60);
            }
            if (positive == null || negative == null) {
                positive = ColorPalette.colorForHash(new Random().nextInt());
                negative = ColorPalette.nextColor(positive);
            }
            // A colour that is already stored is kept. This lets addIndicatorWithColors set
            // user-chosen colours before registering without them being replaced here.
            CvdIndicatorSettings settings = getSettings(alias);
            if (!settings.containsColor(toFullName(indicatorName, " positive values"))) {
                settings.setColor(toFullName(indicatorName, " positive values"), positive);
            }
            if (!settings.containsColor(toFullName(indicatorName, " negative values"))) {
                settings.setColor(toFullName(indicatorName, " negative values"), negative);
            }
            saveAndNotify(alias, settings);
        }
        return message;
    }

    @Override
    public void onUserMessage(Object data) {
        // The exact class is compared, so subclasses of these messages are ignored.
        if (data.getClass() == UserMessageLayersChainCreatedTargeted.class) {
            UserMessageLayersChainCreatedTargeted message = (UserMessageLayersChainCreatedTargeted) data;
            if (message.targetClass == getClass()) {
                // Receiving this message reactivates the indicator after finish and requests the
                // data structure again. Calculation waits on that callback.
                newChain = message.isNew;
                active = true;
                provider.sendUserMessage(new DataStructureInterfaceRequest(
                    dataFormat -> dataStructure = dataFormat
                ));

                currentTimeRequest.setAdd(true);
                provider.sendUserMessage(currentTimeRequest);

                // On a new chain each distinct alias that has registered indicators is echoed
                // once; the set prevents repeats for split pairs and for several indicators on one
                // instrument.
                if (newChain) {
                    Set<String> sent = new HashSet<>();
                    aliasesByFullName.values().forEach(alias -> {
                        if (!sent.contains(alias)) {
                            sent.add(alias);
                            provider.sendUserMessage(new EchoAliasKey(alias));
                        }
                    });
                }
            }
        } else if (data.getClass() == Layer1ApiHistoricalDataLoadedMessage.class) {
            // Cached reset deltas were computed from data that has now been replaced, so the whole
            // cache is discarded.
            valueCache.clear();
        } else if (data.getClass() == AliasTimestamp.class) {
            // Stores the session start time for the alias in the cached settings object.
            String alias = ((AliasTimestamp) data).alias;

            CvdIndicatorSettings settings = getSettings(alias);
            settings.setSessionStartTime(((AliasTimestamp) data).timestamp);

            // For each cleared reference the settings are saved and notified; a live panel
            // refreshes its reset points instead. With no panels registered the loop does nothing,
            // so the new start time remains only in the cached settings.
            for (WeakReference<CvdSettingsPanel> calculatorRef : calculatorRefs.values()) {
                if (calculatorRef == null || calculatorRef.get() == null) {
                    saveAndNotify(alias, settings);
                } else {
                    calculatorRef.get().refreshResetPoints();
                }
            }
        }
    }

    @Override
    public void onLoginFailed(LoginFailedReason reason, String additionalReason) {}

    @Override
    public void onLoginSuccessful() {}

    @Override
    public void onConnectionLost(DisconnectionReason reason, String additionalReason) {}

    @Override
    public void onConnectionRestored() {}

    @Override
    public void onSystemTextMessage(String message, SystemTextMessageType type) {}

    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        // The multiplier is recorded before any indicator is added, because every plotted value is
        // divided by it.
        double sizeMultiplier = instrumentInfo.sizeMultiplier;
        sizeMultipliers.put(alias, sizeMultiplier);

        CvdIndicatorSettings settings = getSettings(alias);
        if (settings.isEnabled()) {
            setInstrumentIndicators(alias, true);
        }
    }

    @Override
    public void onInstrumentRemoved(String alias) {
        // Indicators are unregistered whether or not the strategy is enabled; removal proceeds
        // even for names that were never registered.
        setInstrumentIndicators(alias, false);
    }

    /**
     * Adds or removes every configured indicator of one instrument, holding settingsLock and then
     * valuesLock for the whole pass. Settings are read through SettingsAccess directly rather than
     * through the getSettings cache.
     */
    private void setInstrumentIndicators(String instrumentAlias, boolean isAdd) {
        CvdIndicatorSettings settings = settingsAccess.getSettings(instrumentAlias,
            "velox.indicator.CVD", CvdIndicatorSettings.class);

        synchronized (settingsLock) {
        synchronized (valuesLock) {
            for (Entry<String, CvdSingleIndicatorSettings> e : settings.getIndicatorsMap().entrySet()) {
                CvdSingleIndicatorSettings indicatorSettings = e.getValue();
                String indicatorName = e.getKey();

                if (isAdd) {
                    addIndicator(indicatorSettings, instrumentAlias, indicatorName, true);
                } else {
                    removeIndicator(indicatorSettings, instrumentAlias, indicatorName, true);
                }
            }
        }
        }
    }

    @Override
    public void onInstrumentNotFound(String symbol, String exchange, String type) {}

    @Override
    public void onInstrumentAlreadySubscribed(String symbol, String exchange, String type) {}

    /**
     * Returns the reset time that applies at dataTime, or null when none applies. A null result
     * leaves the plotted value relative to zero.
     */
    private static Long calculateResetTime(long dataTime,  CvdSingleIndicatorSettings indicatorSettings) {
        return ThreadUtils.findResetTime(dataTime, indicatorSettings.getResetPoints(true),
            indicatorSettings.isSessionStartTimeEnabled());
    }

    /**
     * Same suffix handling as toFullName but with no alias appended, so "CVD_sellers" becomes
     * "CVD". Settings maps and panel references are keyed by this base name.
     */
    private static String stripSideSuffix(String indicatorName) {
        if (indicatorName.endsWith("_buyers")) {
            return indicatorName.substring(
                0,
                indicatorName.length() - "_buyers".length());
        } else if (indicatorName.endsWith("_sellers")) {
            return indicatorName.substring(
                0,
                indicatorName.length() - "_sellers".length());
        } else {
            return indicatorName;
        }
    }

    /**
     * Fills the historical values for one plotted line over intervalsNumber intervals starting at
     * t0; t1 is used as the interval width. Each value is the running delta at the end of an
     * interval minus the delta at the reset time that applies there, divided by the size
     * multiplier.
     */
    @Override
    public void calculateValuesInRange(String indicatorName, String instrumentAlias,
        long t0, long t1, int intervalsNumber,
        CalculatedResultListener listener) {

        // The whole computation runs under valuesLock, so registration changes cannot interleave
        // with it.
        synchronized (valuesLock) {
            if (dataStructure == null) {
                listener.setCompleted();
                return;
            }

            String indicatorKey = indicatorKeysByFullName.get(indicatorName);
            CvdQueue chartValues = chartValuesByFullName.get(indicatorName);
            long chartLength;
            if (chartValues == null) {
                chartLength = 0;
            } else {
                // Bucket history is continuous: a queue with baseline 1000, width 10 and 5 buckets
                // ends at 1050.
                chartLength = chartValues.baseline + chartValues.buckets.size() * t1;
            }

            // The stored queue is replaced by a fresh one whenever it is held by a live
            // calculator, the width has changed, or t0 does not continue its end; the queue from
            // the example above is kept only for t0 = 1050 with width 10.
            if (chartValues == null || chartValues.paused || chartValues.interval != t1 || t0 != chartLength) {
                chartValues = new CvdQueue();
                chartValues.baseline = t0;
                chartValues.interval = t1;
            }

            if (dataStructure == null || indicatorKey == null || chartValues == null) {
                Log.info("CVD: skip calculate in range due to " + (dataStructure == null) + " " + (indicatorKey == null)
                    + " " + (chartValues == null));
                listener.setCompleted();
                return;
            }

            // The queue is stored back before the zero-interval early return, so a later request
            // can continue from this baseline.
            chartValues.maxSize = null;
            chartValuesByFullName.put(indicatorName, chartValues);

            if (intervalsNumber == 0) {
                listener.setCompleted();
                return;
            }

            List<DataStructureInterface.TreeResponseInterval> response;

            CvdIndicatorSettings settings = settingsAccess.getSettings(instrumentAlias,
                "velox.indicator.CVD", CvdIndicatorSettings.class);
            // Keys are "alias#name", so for alias ES the key "ES#CVD_buyers" becomes "CVD_buyers".
            // SideFlags are taken from the suffix, and settings are looked up by the base name
            // "CVD".
            String indicatorKeyWithoutAliasPrefix = removeAliasPrefix(indicatorKey, instrumentAlias);

            SideFlags sideFlags = new SideFlags(indicatorKeyWithoutAliasPrefix);
            String baseNameWithoutAliasPrefix = stripSideSuffix(indicatorKeyWithoutAliasPrefix);
            CvdSingleIndicatorSettings indicatorSettings = settings.getIndicatorsMap()
                .get(baseNameWithoutAliasPrefix);

            if (indicatorSettings == null) {
                Log.info("CVD: skip calculate in range due to settings == null for " + baseNameWithoutAliasPrefix
                    + ", available usernames = " + settings.getIndicatorsMap().keySet());
                listener.setCompleted();
                return;
            }
            // The reset point that applies at t0 gives the starting offset, which is fetched
            // without caching it.
            Long resetTime = calculateResetTime(t0, indicatorSettings);
            int resetTimeDelta = 0;
            if (resetTime != null) {
                resetTimeDelta = getVolumeDelta(instrumentAlias, resetTime, indicatorSettings, sideFlags, false);
            }
            // The response is read at indices 0 through intervalsNumber. Entry 0 seeds the running
            // sum and entry i+1 is added for interval i.
            response = dataStructure.get(t0, t1, intervalsNumber, instrumentAlias, requestedEvents);
            TradeAggregationEvent event0 = (TradeAggregationEvent) response.get(0).events
                .get(DataStructureInterface.StandardEvents.TRADE.toString());
            int deltaToReset = computeDelta(indicatorSettings, event0.askAggressorMap, event0.bidAggressorMap, sideFlags);

            for (int i = 0; i < intervalsNumber && !listener.isCancelled(); i++) {
                // The last nanosecond of interval i. For t0 = 1000 and width 10, interval 0 ends
                // at 1009.
                final long intervalEndTime = t0 + (i + 1) * t1 - 1;
                Long currentResetTime = calculateResetTime(intervalEndTime, indicatorSettings);

                boolean reset = false;
                // A reset is flagged only when the applicable reset time changes to a non-null
                // value. The offset is then recomputed at the new time, and cached because later
                // range requests will ask for it again.
                if (resetTime == null || !resetTime.equals(currentResetTime)) {
                    if (currentResetTime != null) {
                        reset = true;
                        resetTime = currentResetTime;
                        resetTimeDelta = getVolumeDelta(instrumentAlias, resetTime, indicatorSettings, sideFlags, true);
                    }
                }

                TradeAggregationEvent eventVd = (TradeAggregationEvent) response.get(i + 1).events
                    .get(DataStructureInterface.StandardEvents.TRADE.toString());
                deltaToReset += computeDelta(indicatorSettings, eventVd.askAggressorMap, eventVd.bidAggressorMap,
                    sideFlags);
                // Example: a running delta of 500 and a reset offset of 320 give 180, and with a
                // size multiplier of 2 the plotted value is 90.
                int delta = deltaToReset - resetTimeDelta;

                List<VerticalLine> verticalLines = new ArrayList<>();
                // Only lines that include buys draw the reset marker, so a split pair draws it
                // once, on the buyers line.
                if (reset && sideFlags.includeBuys) {
                    verticalLines.add(new VerticalLine(toFullName(baseNameWithoutAliasPrefix, " positive values")));
                }

                CvdQueue.CvdBucket bucket = new CvdQueue.CvdBucket(delta, verticalLines, reset);
                chartValues.buckets.add(bucket);
                chartValues.trimToMaxSize();

                // Buckets store the unscaled delta, while the listener receives the value divided
                // by the multiplier.
                double scaledValue = (deltaToReset - resetTimeDelta) / getSizeMultiplier(instrumentAlias);
                listener.provideResponse(new OnlineCalculatable.ValueBundle(scaledValue, verticalLines));
            }

            listener.setCompleted();
        }
    }

    /**
     * Bid-aggressor volume minus ask-aggressor volume, restricted by SideFlags. A sellers line
     * counts ask volume only and then flips the sign, so for ask volume 40 it returns 40 rather
     * than -40.
     */
    private int computeDelta(CvdSingleIndicatorSettings settings, Map<Double, Map<Integer, Integer>> askMap,
        Map<Double, Map<Integer, Integer>> bidMap,
        SideFlags sideFlags) {
        int delta = (sideFlags.includeBuys ? sumVolume(settings, bidMap) : 0) -
            (sideFlags.includeSells ? sumVolume(settings, askMap) : 0);

        if (sideFlags.inverted) {
            delta = -delta;
        }

        return delta;
    }

    /**
     * Returns the cumulative volume delta at the given time. Values are cached per
     * instrument, side filter and order size limits; only values requested with
     * addToCache are stored.
     */
    private int getVolumeDelta(String instrumentAlias, long timestamp, CvdSingleIndicatorSettings settings,
        SideFlags sideFlags, boolean addToCache) {
        // A bound that is not in use is keyed as 0, so the cache key stays the same while bounds
        // are switched off.
        int orderSizeLower = 0;
        if (settings.isOrderSizeLowerUsed()) {
            orderSizeLower = settings.getOrderSizeLower();
        }

        int orderSizeUpper = 0;
        if (settings.isOrderSizeUpperUsed()) {
            orderSizeUpper = settings.getOrderSizeUpper();
        }

        // getVolumeDelta passes the instrument alias as indicatorName, so cached values are shared
        // by every indicator on that alias that has the same side flags.
        Integer resetTimeDelta = valueCache.getEntry(
            instrumentAlias,
            sideFlags,
            orderSizeLower,
            orderSizeUpper,
            timestamp);

        // On a cache miss a single point query at the timestamp is made, and its trade totals give
        // the cumulative delta.
        if (resetTimeDelta == null) {
            DataStructureInterface.TreeResponseInterval response = dataStructure.get(timestamp, instrumentAlias,
                requestedEvents);
            TradeAggregationEvent resetEvent = (TradeAggregationEvent) response.events
                .get(DataStructureInterface.StandardEvents.TRADE.toString());
            resetTimeDelta = computeDelta(settings, resetEvent.askAggressorMap, resetEvent.bidAggressorMap, sideFlags);
            // Only reset timestamps that recur are cached. The first lookups, made at t0 or at the
            // current time, are left out.
            if (addToCache) {
                valueCache.putEntry(
                    instrumentAlias,
                    sideFlags,
                    orderSizeLower,
                    orderSizeUpper,
                    timestamp,
                    resetTimeDelta);
            }
        }

        return resetTimeDelta;
    }

    /**
     * Adds size times count over every price level, skipping sizes outside the bounds. For
     * example, size 3 traded twice contributes 6.
     */
    private int sumVolume(CvdSingleIndicatorSettings settings, Map<Double, Map<Integer, Integer>> priceAggrisorsMap) {
        int sum = 0;

        for (Map<Integer, Integer> priceAggressor : priceAggrisorsMap.values()) {
            for (Entry<Integer, Integer> sizeAggressor : priceAggressor.entrySet()) {
                if (isSizeInRange(settings, sizeAggressor.getKey())) {
                    sum += sizeAggressor.getValue() * sizeAggressor.getKey();
                }
            }
        }

        return sum;
    }

    /**
     * Both bounds are inclusive. With lower 5 and upper 20, sizes 5 and 20 pass while 4 and 21 are
     * rejected; a bound that is not in use rejects nothing.
     */
    private static boolean isSizeInRange(CvdSingleIndicatorSettings settings, int size) {
        if (settings.isOrderSizeLowerUsed() && size < settings.getOrderSizeLower()) {
            return false;
        }

        if (settings.isOrderSizeUpperUsed() && size > settings.getOrderSizeUpper()) {
            return false;
        }
        return true;
    }

    /**
     * Returns the key without its alias prefix, or null when the full name is not registered. A
     * null handle leaves any existing redraw handle in place.
     */
    private String registerInvalidator(String fullName, String alias, InvalidateInterface invalidateInterface) {
        String indicatorKey = null;
        synchronized (valuesLock) {
            indicatorKey = indicatorKeysByFullName.get(fullName);
            if (indicatorKey != null) {
                if (invalidateInterface != null) {
                    invalidators.put(indicatorKey, invalidateInterface);
                }
                indicatorKey = removeAliasPrefix(indicatorKey, alias);
            }
        }
        return indicatorKey;
    }

    /**
     * Builds the live calculator for one line and takes over its history queue. An empty adapter
     * is returned until the data structure, the registration, the history queue and the settings
     * are all present.
     */
    @Override
    public OnlineValueCalculatorAdapter createOnlineValueCalculator(String indicatorName, String instrumentAlias,
        long intervalWidth, Consumer<Object> newValuesListener,
        InvalidateInterface invalidateInterface) {
        synchronized (valuesLock) {
            if (dataStructure == null) {
                return new OnlineValueCalculatorAdapter() {};
            }
            String indicatorKey = registerInvalidator(indicatorName, instrumentAlias, invalidateInterface);
            CvdQueue chartState = chartValuesByFullName.get(indicatorName);

            if (indicatorKey == null || chartState == null) {
                Log.info("CVD online create skipped due to " + (indicatorKey == null) + " " + (chartState == null));
                return new OnlineValueCalculatorAdapter() {};
            }

            // A queue can feed only one live calculator at a time; a second call for the same line
            // fails here.
            if (chartState.paused) {
                throw new IllegalStateException("CvdChartValues already in use");
            }
            // Marking the queue paused makes the next calculateValuesInRange call replace it
            // instead of appending to it.
            chartState.paused = true;

            SideFlags sideFlags = new SideFlags(indicatorKey);
            String baseName = stripSideSuffix(indicatorKey);

            CvdIndicatorSettings settings = settingsAccess.getSettings(instrumentAlias,
                "velox.indicator.CVD", CvdIndicatorSettings.class);
            CvdSingleIndicatorSettings indicatorSettings = settings.getIndicatorsMap().get(baseName);
            if (indicatorSettings == null) {
                Log.info("CVD online create skipped due to settings == null");
                return new OnlineValueCalculatorAdapter() {};
            }

            // Keeps the running delta and the reset offset for this line. Both are set lazily on
            // the first matching trade, so that the baseline reflects the data at that moment.
            return new OnlineValueCalculatorAdapter() {
                private Integer volumeDelta;
                private Long resetTime;
                private Long nextResetTime;
                private int resetTimeDelta;

                @Override
                public void onTrade(String tradeAlias, double price, int size, TradeInfo tradeInfo) {
                    // Trades are ignored after finish and for other instruments.
                    if (!active || !tradeAlias.equals(instrumentAlias)) {
                        return;
                    }

                    long currentTime = provider.getCurrentTime();
                    List<VerticalLine> verticalLines = new ArrayList<>();

                    // First trade: the running delta is the cumulative delta at the current time.
                    // The offset is the delta at the applicable reset time, or 0 when there is
                    // none.
                    if (volumeDelta == null) {
                        volumeDelta = getVolumeDelta(instrumentAlias, currentTime, indicatorSettings, sideFlags,
                            false);
                        resetTime = calculateResetTime(currentTime, indicatorSettings);
                        if (resetTime != null) {
                            resetTimeDelta = getVolumeDelta(instrumentAlias, resetTime, indicatorSettings, sideFlags,
                                true);
                        }
                        nextResetTime = getNextResetTime(Layer1ApiCvdIndicator.this, currentTime, indicatorSettings,
                            Long.MAX_VALUE);
                    } else if (currentTime >= nextResetTime) {
                        // After the precomputed boundary the applicable reset time is recomputed.
                        // A marker is drawn only if it actually changed, and the next boundary is
                        // then computed again.
                        Long currentResetTime = calculateResetTime(currentTime, indicatorSettings);
                        if (currentResetTime != null && !currentResetTime.equals(resetTime)) {
                            resetTime = currentResetTime;
                            resetTimeDelta = getVolumeDelta(instrumentAlias, resetTime, indicatorSettings, sideFlags,
                                true);
                            if (sideFlags.includeBuys) {
                                verticalLines.add(new VerticalLine(toFullName(baseName, " positive values")));
                            }
                        }
                        nextResetTime = getNextResetTime(Layer1ApiCvdIndicator.this, currentTime, indicatorSettings,
                            Long.MAX_VALUE);
                    }

                    // Same sign rules as computeDelta applied to one trade: a bid-aggressor trade
                    // of 7 adds 7 to an unsplit or buyers line, and an ask-aggressor trade of 7
                    // adds 7 to a sellers line.
                    if (isSizeInRange(indicatorSettings, size)) {
                        int tradeDelta = 0;
                        if (tradeInfo.isBidAggressor) {
                            if (sideFlags.includeBuys) {
                                tradeDelta = size;
                            }
                        } else if (sideFlags.includeSells) {
                            tradeDelta = -size;
                        }
                        if (sideFlags.inverted) {
                            tradeDelta = -tradeDelta;
                        }
                        volumeDelta += tradeDelta;
                    }

                    // A value is pushed for every matching trade, even one whose size is out of
                    // range, so a reset marker can still be emitted.
                    newValuesListener.accept(new OnlineCalculatable.ValueBundle(
                        (volumeDelta - resetTimeDelta) / getSizeMultiplier(instrumentAlias), verticalLines));
                }

            };
        }
    }

    @Override
    public void acceptSettingsInterface(SettingsAccess settingsAccess) {
        this.settingsAccess = settingsAccess;
    }

    /**
     * Stores the enabled flag, registers or removes every indicator of the alias, and then
     * persists and invalidates through applySettings.
     */
    @Override
    public void onStrategyCheckboxEnabled(String alias, boolean enable) {
        final CvdIndicatorSettings settings = getSettings(alias);
        settings.setEnabled(enable);
        setInstrumentIndicators(alias, enable);
        applySettings(alias, getSettings(alias), true);
    }

    @Override
    public boolean isStrategyEnabled(String alias) {
        final CvdIndicatorSettings settings = getSettings(alias);
        return settings.isEnabled();
    }

    /**
     * Builds the settings panel for an alias: shared options at the top and one tab per configured
     * indicator below. The tab of the requested indicator is selected, or the last selected one
     * when no name is given.
     */
    @Override
    public StrategyPanel[] getCustomGuiFor(String alias, String indicatorName) {
        String indicatorKey = null;
        // The indicator name may carry a side suffix; the tab lookup below uses the key with its
        // alias prefix removed.
        if (indicatorName != null) {
            synchronized (indicatorKeysByFullName) {
                indicatorKey = removeAliasPrefix(indicatorKeysByFullName.get(indicatorName), alias);
            }
        }

        // The whole build holds settingsLock, so the settings read here cannot be replaced by
        // another settings pass in the middle of construction.
        synchronized (settingsLock) {
            CvdIndicatorSettings instrumentSettings = getSettings(alias);

            IndicatorColorInterface colorInterface = new IndicatorColorInterface() {

                @Override
                public void set(String colorName, Color color) {
                    setColor(alias, colorName, color);
                }

                @Override
                public Color getOrDefault(String colorName, Color color) {
                    Color colorItem = getSettings(alias).getColor(colorName);
                    return colorItem == null ? color : colorItem;
                }

                @Override
                public void addColorChangeListener(ColorsChangedListener listener) {}
            };

            // Every control is disabled after finish or while the strategy is off for this alias.
            boolean enabled = active && instrumentSettings.isEnabled();

            if (indicatorKey == null) {
                indicatorKey = instrumentSettings.getLastSelectedIndicator();
            }

            StrategyPanel mainPanel = new StrategyPanel("Cumulative Volume Delta",
                new GridBagLayout());

            JPanel strategyPanel = new JPanel(new GridBagLayout());

            JCheckBox useSameScaleCheckbox = new JCheckBox("Use same scale for all indicators");
            if (enabled) {
                useSameScaleCheckbox.setToolTipText(
                    "<html>If selected, all CVD indicators will be on the same scale<br>If not selected, all CVD indicator's will be independent</html>");
            }
            useSameScaleCheckbox.setSelected(instrumentSettings.isUseSameScale());
            useSameScaleCheckbox.addActionListener((e) -> {
                CvdIndicatorSettings settings = getSettings(alias);
                settings.setUseSameScale(useSameScaleCheckbox.isSelected());
                saveAndNotify(alias, settings);
            });

            // A colour change echoes the alias, so the chart picks up the new zero-line colour.
            ColorsConfigItem zerolineConfig =
                new ColorsConfigItem(" zero line", "zero line", false, zeroLineColor, colorInterface,
                    new ColorsChangedListener() {

                        @Override
                        public void onColorsChanged() {
                            provider.sendUserMessage(new StrategyEchoAlias(alias));
                        }

                    });

            JCheckBox highlightZeroLineCheckbox = new JCheckBox("Highlight zero line");
            highlightZeroLineCheckbox.setSelected(instrumentSettings.isHighlightZeroLine());
            highlightZeroLineCheckbox.addActionListener((e) -> {
                CvdIndicatorSettings settings = getSettings(alias);
                settings.setIsHighlightZeroLine(highlightZeroLineCheckbox.isSelected());
                // The colour picker follows the highlight checkbox, because a zero-line colour
                // means nothing while the line is hidden.
                zerolineConfig.setEnabled(highlightZeroLineCheckbox.isSelected());
                saveAndNotify(alias, settings);
            });

            // Holds the three price-range mode buttons in one row; the ButtonGroup keeps them
            // mutually exclusive.
            JPanel rangePanel = new JPanel(new GridBagLayout());

            ButtonGroup rangeButtonGroup = new ButtonGroup();

            JRadioButton symmetricButton = new JRadioButton("Symmetrical");
            symmetricButton.addActionListener(e -> {
                CvdIndicatorSettings settings = getSettings(alias);
                settings.setPriceRangeMode(CvdIndicatorSettings.PriceRangeMode.SYMMETRY);
                saveAndNotify(alias, settings);
            });
            symmetricButton.setSelected(
                instrumentSettings.getPriceRangeMode() == CvdIndicatorSettings.PriceRangeMode.SYMMETRY);

            JRadioButton include0Button = new JRadioButton("Include 0");
            include0Button.addActionListener(e -> {
                CvdIndicatorSettings settings = getSettings(alias);
                settings.setPriceRangeMode(CvdIndicatorSettings.PriceRangeMode.INCLUDE_0);
                saveAndNotify(alias, settings);
            });
            include0Button.setSelected(
                instrumentSettings.getPriceRangeMode() == CvdIndicatorSettings.PriceRangeMode.INCLUDE_0);

            JRadioButton compactButton = new JRadioButton("Compact");
            compactButton.addActionListener(e -> {
                CvdIndicatorSettings settings = getSettings(alias);
                settings.setPriceRangeMode(CvdIndicatorSettings.PriceRangeMode.COMPACT);
                saveAndNotify(alias, settings);
            });
            compactButton.setSelected(
                instrumentSettings.getPriceRangeMode() == CvdIndicatorSettings.PriceRangeMode.COMPACT);

            rangeButtonGroup.add(symmetricButton);
            rangeButtonGroup.add(include0Button);
            rangeButtonGroup.add(compactButton);

            JLabel rangeLabel = new JLabel("Price range:");
            rangeLabel.setToolTipText(
                "Determines how price axis range will be calculated for CVD indicators");
            symmetricButton.setToolTipText(
                "<html>Price axis range will be calculated so that it is symmetrical with respect to 0<br>" +
                    "For example, if you have indicator A with values from 100 to 200<br>"
                    + "and indicator B with values from 300 to 400, your final price range<br>"
                    + "will contain values from -400 to 400</html>");

            include0Button.setToolTipText(
                "<html>Price axis range will be calculated so that it always contains 0 level<br>"
                    + "For example, if you have indicator A with values from 100 to 200<br>"
                    + "and indicator B with values from 300 to 400, your final price range<br>"
                    + "will contain values from 0 to 400</html>");

            compactButton.setToolTipText(
                "<html>Price axis range will be calculated the most compact way possible to contain all your indicators<br>"
                    + "For example, if you have indicator A with values from 100 to 200<br>"
                    + "and indicator B with values from 300 to 400, your final price range<br>"
                    + "will contain values from 100 to 400</html>");

            // Rows of the options panel: highlight checkbox and colour in row 0, same-scale
            // checkbox in row 1, label in row 2, range buttons in row 3. The constraint object is
            // reused, so each field is set again for every component.
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.insets = new Insets(5, 5, 5, 5);
            gbc.weightx = 1;
            gbc.gridwidth = 1;
            strategyPanel.add(highlightZeroLineCheckbox, gbc);

            gbc.gridx = 1;
            gbc.gridy = 0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.insets = new Insets(5, 5, 5, 5);
            gbc.weightx = 1;
            gbc.gridwidth = 1;
            strategyPanel.add(zerolineConfig, gbc);

            gbc.gridx = 0;
            gbc.gridy = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.insets = new Insets(5, 5, 5, 5);
            gbc.weightx = 1;
            gbc.gridwidth = 2;
            strategyPanel.add(useSameScaleCheckbox, gbc);

            gbc.gridx = 0;
            gbc.gridy = 2;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.insets = new Insets(5, 5, 5, 5);
            gbc.weightx = 1;
            gbc.gridwidth = 2;
            strategyPanel.add(rangeLabel, gbc);

            gbc.gridx = 0;
            gbc.gridy = 3;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.insets = new Insets(5, 5, 5, 5);
            gbc.weightx = 1;
            gbc.gridwidth = 2;
            strategyPanel.add(rangePanel, gbc);

            // The range buttons go in columns 0 to 2 of their own panel, again reusing the
            // constraint object.
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(5, 5, 5, 5);
            gbc.weightx = 1;
            gbc.gridwidth = 1;
            rangePanel.add(symmetricButton, gbc);

            gbc.gridx = 1;
            gbc.gridy = 0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(5, 5, 5, 5);
            gbc.weightx = 1;
            gbc.gridwidth = 1;
            rangePanel.add(include0Button, gbc);

            gbc.gridx = 2;
            gbc.gridy = 0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(5, 5, 5, 5);
            gbc.weightx = 1;
            gbc.gridwidth = 1;
            rangePanel.add(compactButton, gbc);

            // Tab events are routed to the static helpers, which locate this panel again through
            // panelRefs.
            IndicatorFilter tabsPanel = new IndicatorFilter(new IndicatorTabListener() {

                @Override
                public void onIndicatorRemoved(String indicatorKey) {
                    CvdIndicatorSettings settings = getSettings(alias);
                    removeIndicatorTab(Layer1ApiCvdIndicator.this, alias, indicatorKey, settings);
                }

                @Override
                public void onIndicatorSelected(String indicatorKey) {
                    selectIndicatorTab(Layer1ApiCvdIndicator.this, alias, indicatorKey);
                }

            }, new IndicatorCreationListener() {

                @Override
                public void onIndicatorCreated(String indicatorKey, Color positive, Color negative) {
                    addIndicatorWithColors(Layer1ApiCvdIndicator.this, alias, indicatorKey, getSettings(alias),
                        positive, negative, colorInterface);
                }

            });

            // Registered before tabs are added, so the static helpers can already find the panel
            // when a tab is created.
            synchronized (panelRefs) {
                panelRefs.put(alias, new WeakReference<>(tabsPanel));
            }

            GridBagConstraints c = new GridBagConstraints();
            c.weightx = 0;
            c.gridx = 0;
            c.gridy = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            mainPanel.add(strategyPanel, c);

            c = new GridBagConstraints();
            c.weightx = 1;
            c.gridx = 0;
            c.gridy = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            mainPanel.add(tabsPanel, c);

            tabsPanel.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

            // One settings tab per configured indicator; each tab is also registered in
            // calculatorRefs.
            for (Entry<String, CvdSingleIndicatorSettings> indicatorEntry : instrumentSettings
                .getIndicatorsMap().entrySet()) {

                CvdSettingsPanel subpanel = createIndicatorCalculator(alias, indicatorEntry.getKey(),
                    instrumentSettings, indicatorEntry.getValue(), colorInterface);
                tabsPanel.addIndicatorTab(indicatorEntry.getKey(), subpanel);
            }

            useSameScaleCheckbox.setEnabled(enabled);
            highlightZeroLineCheckbox.setEnabled(enabled);
            zerolineConfig.setEnabled(highlightZeroLineCheckbox.isSelected() && enabled);
            tabsPanel.setEnabled(enabled);
            symmetricButton.setEnabled(enabled);
            include0Button.setEnabled(enabled);
            compactButton.setEnabled(enabled);

            // The assignment inside the condition runs only when a key is known, and selection is
            // skipped if no tab matches it.
            Integer lastSelected;
            if (indicatorKey != null && (lastSelected = tabsPanel.findTabIndex(indicatorKey)) != null) {
                tabsPanel.setSelectedIndex(lastSelected);
            }

            return new StrategyPanel[] {
                mainPanel
            };
        }
    }

    /**
     * A split indicator records its base key first and then registers its two lines. Registration
     * re-enters applySettings through saveAndNotify, and recording the key first means that pass
     * sees the layout as already matching.
     */
    private void addIndicator(CvdSingleIndicatorSettings indicatorSettings,
        String instrumentAlias, String indicatorName, boolean notify) {
        String indicatorKey = toIndicatorKey(indicatorName, instrumentAlias);

        if (indicatorSettings.isSplitBuySell()) {
            splitIndicatorKeys.add(indicatorKey);
            registerIndicator(instrumentAlias, indicatorName + "_buyers");
            registerIndicator(instrumentAlias, indicatorName + "_sellers");
        } else {
            registerIndicator(instrumentAlias, indicatorName);
        }
    }

    /**
     * Sends the add message only while active. The lookup maps are filled whether or not it is
     * active, so calculation can resolve the line once the chain exists.
     */
    private void registerIndicator(String instrumentAlias, String indicatorName) {
        final String indicatorKey = toIndicatorKey(indicatorName, instrumentAlias);

        Layer1ApiUserMessageModifyIndicator messageModifyIndicator = createIndicatorMessage(indicatorName,
            instrumentAlias, true);

        synchronized (valuesLock) {
            // All four maps are updated in one locked block, so a calculation never sees a full
            // name without its alias or key.
            indicatorNamesByFullName.put(messageModifyIndicator.fullName, indicatorName);
            aliasesByFullName.put(messageModifyIndicator.fullName, instrumentAlias);
            indicatorKeysByFullName.put(messageModifyIndicator.fullName, indicatorKey);
            fullNamesByKey.put(indicatorKey, messageModifyIndicator.fullName);
        }

        if (active) {
            provider.sendUserMessage(messageModifyIndicator);
        }

        if (newChain) {
            provider.sendUserMessage(new EchoAliasKey(instrumentAlias));
        }
    }

    /**
     * With notify false the split flag is inverted, so the layout registered before the settings
     * change is removed. applySettings relies on this when it switches a line between split and
     * unsplit.
     */
    private void removeIndicator(CvdSingleIndicatorSettings indicatorSettings,
        String instrumentAlias, String indicatorName, boolean notify) {
        String indicatorKey = toIndicatorKey(indicatorName, instrumentAlias);

        boolean split = indicatorSettings.isSplitBuySell();
        if (!notify) {
            split = !split;
        }

        if (split) {
            splitIndicatorKeys.remove(indicatorKey);
            unregisterIndicator(instrumentAlias, indicatorName + "_buyers");
            unregisterIndicator(instrumentAlias, indicatorName + "_sellers");
        } else {
            unregisterIndicator(instrumentAlias, indicatorName);
        }

    }

    /**
     * The remove message is built and sent before the maps are cleared. The line's redraw handle
     * and history queue are discarded as well.
     */
    private void unregisterIndicator(String instrumentAlias, String indicatorName) {
        String indicatorKey = toIndicatorKey(indicatorName, instrumentAlias);

        Layer1ApiUserMessageModifyIndicator messageModifyIndicator = createIndicatorMessage(indicatorName,
            instrumentAlias, false);
        if (active) {
            provider.sendUserMessage(messageModifyIndicator);
        }

        synchronized (valuesLock) {
            indicatorKeysByFullName.remove(messageModifyIndicator.fullName);
            fullNamesByKey.remove(indicatorKey);
            indicatorNamesByFullName.remove(messageModifyIndicator.fullName);
            aliasesByFullName.remove(messageModifyIndicator.fullName);
            invalidators.remove(indicatorKey);
            chartValuesByFullName.remove(messageModifyIndicator.fullName);
        }
    }

    /**
     * Deletes the indicator from the alias settings and saves them, then unregisters its lines.
     * The removed settings object is returned.
     */
    private CvdSingleIndicatorSettings removeIndicatorSettings(String alias, String indicatorName,
        CvdIndicatorSettings instrumentSettings) {
        CvdSingleIndicatorSettings ciSettings = instrumentSettings.getIndicatorsMap().remove(indicatorName);
        Log.info("Cvd settings remove " + indicatorName);
        saveAndNotify(alias, instrumentSettings);

        removeIndicator(ciSettings, alias, indicatorName, true);
        return ciSettings;
    }

    /**
     * Creates one indicator's settings tab. Saves from the tab reapply the settings without
     * invalidating; live changes go through saveAndNotify; indicator-change events redraw the
     * named line.
     */
    private CvdSettingsPanel createIndicatorCalculator(String alias, String indicatorName,
        CvdIndicatorSettings instrumentSettings, CvdSingleIndicatorSettings indicatorSettings,
        IndicatorColorInterface colorInterface) {
        CvdSettingsPanel panel = new CvdSettingsPanel(alias, indicatorName, instrumentSettings, indicatorSettings,
            " positive values", " negative values",
            new CvdSettingsPanel.CvdSettingsListener() {

                @Override
                public void onSettingsSaved(String instrumentAlias, CvdIndicatorSettings settings) {
                    Layer1ApiCvdIndicator.this.applySettings(instrumentAlias, settings, false);
                }

                @Override
                public void onSettingsChanged(String instrumentAlias, CvdIndicatorSettings settings) {
                    saveAndNotify(instrumentAlias, settings);
                }

                @Override
                public void onIndicatorChanged(String alias, String indicatorKey) {
                    invalidateIndicator(alias, indicatorKey);
                }

            }, colorInterface, provider, getSizeMultiplier(alias));

        // Keyed by base name and alias, matching the lookups in resetIndicatorAt and
        // setChartRange.
        synchronized (calculatorRefs) {
            calculatorRefs.put(toIndicatorKey(indicatorName, alias), new WeakReference<>(panel));
        }

        return panel;

    }

    private double getSizeMultiplier(String alias) {
        return sizeMultipliers.getOrDefault(alias, 1.0);
    }

    // keys have the form "<alias>#<indicator name>"
    private static String toIndicatorKey(String indicatorName, String alias) {
        return alias + "#" + indicatorName;
    }

    /**
     * Expects the key to start with the alias plus one separator character: "ES#CVD" with alias
     * "ES" gives "CVD". A null key gives null.
     */
    private static String removeAliasPrefix(String indicatorKey, String alias) {
        if (indicatorKey != null) {
            return indicatorKey.substring(alias.length() + 1);
        } else {
            return null;
        }
    }

    /**
     * Reconciles registration with the given settings, then persists them. For each indicator
     * whose split flag disagrees with splitIndicatorKeys while the strategy is enabled, the old
     * layout is removed and the new one added. With sendNotify true, every indicator of the alias
     * is then redrawn. Nothing happens while inactive.
     */
    public final void applySettings(String alias, CvdIndicatorSettings newSettings, boolean sendNotify) {
        synchronized (settingsLock) {
            if (active) {
                for (final Entry<String, CvdSingleIndicatorSettings> indicatorEntry : newSettings
                    .getIndicatorsMap().entrySet()) {
                    String indicatorName = indicatorEntry.getKey();
                    CvdSingleIndicatorSettings ciSettings = indicatorEntry.getValue();

                    String indicatorKey = toIndicatorKey(indicatorName, alias);

                    if (newSettings.isEnabled()) {
                        if (ciSettings.isSplitBuySell()) {
                            if (!splitIndicatorKeys.contains(indicatorKey)) {
                                removeIndicator(ciSettings, alias, indicatorName, false);
                                addIndicator(ciSettings, alias, indicatorName, true);
                            }
                        } else {
                            if (splitIndicatorKeys.contains(indicatorKey)) {
                                removeIndicator(ciSettings, alias, indicatorName, false);
                                addIndicator(ciSettings, alias, indicatorName, true);
                            }
                        }
                    }
                }

                // The settings are persisted even when no indicator changed layout.
                settingsAccess.setSettings(alias, "velox.indicator.CVD", newSettings, newSettings.getClass());

                if (sendNotify) {
                    for (String indicatorName : newSettings.getIndicatorsMap().keySet()) {
                        invalidateIndicator(alias, indicatorName);
                    }
                }
            }
        }
    }

    /**
     * Applies with invalidation and then echoes the alias, so chart-side views refresh. Both steps
     * are skipped while inactive.
     */
    private void saveAndNotify(String alias, final CvdIndicatorSettings settings) {
        applySettings(alias, settings, true);

        if (active) {
            provider.sendUserMessage(new EchoAliasKey(alias));
        }
    }

    /**
     * For a split base name this redraws "name_buyers" and then "name_sellers". Suffixed keys are
     * never in splitIndicatorKeys, so both the loop and the recursive call stop after one step.
     */
    private void invalidateIndicator(String alias, String indicatorName) {
        while (splitIndicatorKeys.contains(toIndicatorKey(indicatorName, alias))) {
            invalidateIndicator(alias, indicatorName + "_buyers");
            indicatorName = indicatorName + "_sellers";
        }

        // A missing handle, for example before the chart has created the online calculator, is
        // logged and not treated as an error.
        synchronized (valuesLock) {
            InvalidateInterface invalidateInterface = invalidators.get(toIndicatorKey(indicatorName, alias));
            if (invalidateInterface != null) {
                invalidateInterface.invalidate();
            } else {
                Log.info("Invalidate failed for " + toIndicatorKey(indicatorName, alias) + ", available: "
                    + invalidators.keySet());
            }
        }
    }

    /**
     * The settings object is loaded once per alias and then cached, so every caller shares it and
     * mutates it in place.
     */
    public final CvdIndicatorSettings getSettings(String alias) {
        synchronized (settingsLock) {
            CvdIndicatorSettings settings = settingsByInstrument.get(alias);
            if (settings == null) {
                settings = settingsAccess.getSettings(alias, "velox.indicator.CVD",
                    CvdIndicatorSettings.class);

                settingsByInstrument.put(alias, settings);
            }
            return settings;
        }
    }

    @Override
    public String getDescription() {
        return "<a href='https://www.vendor.example/api/v1/redirect/studies/cvd' style=\"color: #FFFFFF\">Click here</a> to learn more on our website";
    }

    /**
     * Computes axis ranges for all CVD lines of an alias. With a shared scale every line uses the
     * union of their limits; otherwise each line uses its own.
     */
    @Override
    public Map<String, ResultPriceAxisInfo> getPriceRanges(String alias, double indicatorMultiplier,
        Map<String, InputPriceAxisInfo> inputPriceAxisInfo) {
        Map<String, ResultPriceAxisInfo> priceRanges = new HashMap<>();
        CvdIndicatorSettings settings = getSettings(alias);

        // Example: A at 100..200 and B at 300..400 both get ranges computed from 100..400. An
        // empty input gives an empty map.
        if (settings.isUseSameScale()) {
            double minValue = Double.POSITIVE_INFINITY;
            double maxValue = Double.NEGATIVE_INFINITY;
            for (InputPriceAxisInfo value : inputPriceAxisInfo.values()) {
                minValue = Math.min(minValue, value.minValue);
                maxValue = Math.max(maxValue, value.maxValue);
            }
            for (Entry<String, InputPriceAxisInfo> entry : inputPriceAxisInfo.entrySet()) {
                ResultPriceAxisInfo range = PriceRangeCalculationHelper.getGoodNumbersCalculation(minValue, maxValue,
                    indicatorMultiplier);
                priceRanges.put(entry.getKey(), range);
            }
        } else {
            for (Entry<String, InputPriceAxisInfo> entry : inputPriceAxisInfo.entrySet()) {
                ResultPriceAxisInfo range = PriceRangeCalculationHelper.getGoodNumbersCalculation(entry.getValue().minValue,
                    entry.getValue().maxValue, indicatorMultiplier);
                priceRanges.put(entry.getKey(), range);
            }
        }

        return priceRanges;
    }

    /**
     * Stores the colour and then saves and notifies, so indicators redraw with it.
     */
    @Override
    public void setColor(String alias, String colorName, Color color) {
        CvdIndicatorSettings settings = getSettings(alias);
        settings.setColor(colorName, color);
        saveAndNotify(alias, settings);
    }

    @Override
    public Color getColor(String alias, String colorName) {
        CvdIndicatorSettings settings = getSettings(alias);

        Color color = settings.getColor(colorName);
        // A missing zero-line colour falls back to the fixed default. Any other missing name is
        // logged and drawn white.
        if (color == null) {
            if (colorName.equals(" zero line")) {
                return zeroLineColor;
            } else {
                Log.warn("Cvd: couldn't find color " + colorName + " for " + alias + ". Should not happen");
                return Color.WHITE;
            }
        }
        return color;
    }

    @Override
    public void addColorChangeListener(ColorsChangedListener listener) {}

    /**
     * Adds a one-off reset point at the given nanosecond time to the base indicator's settings,
     * saves, and refreshes its open tab if one exists.
     */
    public static void resetIndicatorAt(Layer1ApiCvdIndicator indicator, String indicatorName, String alias,
        long time) {
        String baseName = stripSideSuffix(indicatorName);
        CvdIndicatorSettings settings = indicator.getSettings(alias);
        ReferencePoint resetPoint = new ReferencePoint();
        resetPoint.setTimeItem(DurationItem.TIMEITEM_NEVER);
        // Reset points store milliseconds: 5,000,000,000 ns becomes 5,000 ms. getNextResetTime
        // converts them back to nanoseconds.
        resetPoint.setStartTime(time / TimeUnit.MILLISECONDS.toNanos(1L));

        CvdSingleIndicatorSettings ciSettings = settings.getIndicatorsMap().get(baseName);
        if (ciSettings != null) {
            // The list returned by getResetPoints(false) is added to directly.
            ciSettings.getResetPoints(false).add(resetPoint);
            indicator.saveAndNotify(alias, settings);
            CvdSettingsPanel panel = null;
            synchronized (indicator.calculatorRefs) {
                WeakReference<CvdSettingsPanel> panelRef = indicator.calculatorRefs
                    .get(toIndicatorKey(baseName, alias));
                if (panelRef != null) {
                    panel = panelRef.get();
                }
            }
            if (panel != null) {
                panel.refreshResetPoints();
            }
            return;
        }
        Log.warn("CVD: can't find settings for " + baseName + "(" + alias + ")");
    }

    /**
     * Stores whether the widget follows the chart range or the session, saves, and resyncs the
     * radio buttons of the open tab.
     */
    public static void setChartRange(Layer1ApiCvdIndicator indicator, String indicatorName, String alias,
        boolean chartRange, CvdSingleIndicatorSettings ciSettings, CvdIndicatorSettings settings) {
        String baseName = stripSideSuffix(indicatorName);
        ciSettings.setChartRange(chartRange);
        indicator.saveAndNotify(alias, settings);
        CvdSettingsPanel panel = null;
        synchronized (indicator.calculatorRefs) {
            WeakReference<CvdSettingsPanel> panelRef = indicator.calculatorRefs.get(toIndicatorKey(baseName, alias));
            if (panelRef != null) {
                panel = panelRef.get();
            }
        }
        if (panel != null) {
            panel.syncRangeButtons();
        }
    }

    /**
     * Returns the earliest reset time after the given time, or defaultTime if there is none.
     */
    public static Long getNextResetTime(Layer1ApiCvdIndicator indicator, long time,
        CvdSingleIndicatorSettings indicatorSettings, Long defaultTime) {
        // Long.MAX_VALUE marks that no reset has been found yet, and is replaced by defaultTime on
        // return.
        long nextResetTime = Long.MAX_VALUE;
        for (ReferencePoint resetPoint : indicatorSettings.getResetPoints(indicatorSettings.isSessionStartTimeEnabled())) {
            // Reset points are kept in milliseconds and compared here in nanoseconds.
            long startTime = TimeUnit.MILLISECONDS.toNanos(resetPoint.getStartTime());
            // A one-off point counts only if it lies after the given time.
            if (resetPoint.getTimeItem().equals(DurationItem.TIMEITEM_NEVER)) {
                if (startTime > time) {
                    nextResetTime = Math.min(nextResetTime, startTime);
                }
                continue;
            }
            // A recurring point whose start lies in the future is itself the next reset.
            if (startTime > time) {
                nextResetTime = Math.min(nextResetTime, startTime);
                continue;
            }
            // Example with a 10 s period: 25 s elapsed gives 2 full periods plus a partial one, so
            // the result is start plus 30 s. With exactly 20 s elapsed the result is start plus 20
            // s, which equals time.
            long elapsed = time - startTime;
            long period = TimeUnit.SECONDS.toNanos(resetPoint.getTimeItem().timeParamSeconds);
            long fullPeriods = elapsed / period;
            int partialPeriod = elapsed % period == 0L ? 0 : 1;
            nextResetTime = Math.min(nextResetTime,
                TimeUnit.MILLISECONDS.toNanos(resetPoint.getStartTime()) + (fullPeriods + partialPeriod) * period);
        }
        return nextResetTime == Long.MAX_VALUE ? defaultTime.longValue() : nextResetTime;
    }

    /**
     * Removes the indicator's settings and registration, then its tab. If the removed tab was
     * selected, the tab now at its index is selected, or the last tab if it was the final one:
     * removing index 3 of 4 selects 2, and removing index 1 selects 1.
     */
    public static void removeIndicatorTab(Layer1ApiCvdIndicator indicator, String alias, String indicatorName,
        CvdIndicatorSettings settings) {
        indicator.removeIndicatorSettings(alias, indicatorName, settings);
        IndicatorFilter tabsPanel;
        synchronized (indicator.panelRefs) {
            // Expects getCustomGuiFor to have run for this alias, since panelRefs.get(alias) is
            // not checked for null.
            tabsPanel = indicator.panelRefs.get(alias).get();
        }
        Integer index;
        if (tabsPanel != null && (index = tabsPanel.findTabIndex(indicatorName)) != null) {
            boolean wasSelected = tabsPanel.getSelectedIndex() == index.intValue();
            tabsPanel.removeTabAt(index);
            if (wasSelected && tabsPanel.getLastTabIndex() != null) {
                tabsPanel.setSelectedIndex(Math.min(tabsPanel.getLastTabIndex().intValue(), index.intValue()));
            }
        }
    }

    /**
     * Selects the named tab if the panel is still alive and contains the tab.
     */
    public static void selectIndicatorTab(Layer1ApiCvdIndicator indicator, String alias, String indicatorName) {
        IndicatorFilter tabsPanel;
        synchronized (indicator.panelRefs) {
            tabsPanel = indicator.panelRefs.get(alias).get();
        }
        Integer index;
        if (tabsPanel != null && (index = tabsPanel.findTabIndex(indicatorName)) != null) {
            tabsPanel.setSelectedIndex(index);
        }
    }

    /**
     * Creates settings for a new indicator. The chosen colours are stored first so that the
     * defaults in createIndicatorMessage leave them alone. The indicator is then registered and
     * saved, and its tab is added later on the Swing event thread.
     */
    public static void addIndicatorWithColors(Layer1ApiCvdIndicator indicator, String alias, String indicatorName,
        CvdIndicatorSettings settings, Color positive, Color negative, IndicatorColorInterface colorInterface) {
        // The new indicator starts from the alias's session start.
        CvdSingleIndicatorSettings ciSettings = new CvdSingleIndicatorSettings(settings.getSessionStart());
        indicator.setColor(alias, toFullName(indicatorName, " positive values"), positive);
        indicator.setColor(alias, toFullName(indicatorName, " negative values"), negative);
        Log.info("Cvd settings put " + indicatorName);
        settings.getIndicatorsMap().put(indicatorName, ciSettings);
        indicator.addIndicator(ciSettings, alias, indicatorName, true);
        indicator.saveAndNotify(alias, settings);
        // The tab is added on the Swing event thread, and only if the panel has not been collected
        // by then.
        SwingUtilities.invokeLater(() -> {
            IndicatorFilter tabsPanel;
            synchronized (indicator.panelRefs) {
                tabsPanel = indicator.panelRefs.get(alias).get();
            }
            if (tabsPanel != null) {
                tabsPanel.addIndicatorTab(indicatorName,
                    indicator.createIndicatorCalculator(alias, indicatorName, settings, ciSettings, colorInterface));
            }
        });
    }

    /**
     * Two-level cache: (alias, side flags, size bounds) maps to a map from timestamp to the
     * cumulative delta at that time.
     */
    static final class ValueCache {
        static final class CacheKey {
            private final String indicatorName;
            private final SideFlags side;
            private final int sizeLower;
            private final int sizeUpper;

            public CacheKey(
                String indicatorName,
                SideFlags side,
                int sizeLower,
                int sizeUpper) {
                this.indicatorName = indicatorName;
                this.side = side;
                this.sizeLower = sizeLower;
                this.sizeUpper = sizeUpper;
            }

            /**
             * Combines the alias, the side flags and both size bounds.
             */
            @Override
            public int hashCode() {
                final int prime = 31;
                int result = 1;
                result = prime * result + ((indicatorName == null) ? 0 : indicatorName.hashCode());
                result = prime * result + ((side == null) ? 0 : side.hashCode());
                result = prime * result + sizeLower;
                result = prime * result + sizeUpper;
                return result;
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (obj == null) {
                    return false;
                }
                if (getClass() != obj.getClass()) {
                    return false;
                }
                CacheKey other = (CacheKey) obj;
                if (indicatorName == null) {
                    if (other.indicatorName != null) {
                        return false;
                    }
                } else if (!indicatorName.equals(other.indicatorName)) {
                    return false;
                }
                if (side == null) {
                    if (other.side != null) {
                        return false;
                    }
                } else if (!side.equals(other.side)) {
                    return false;
                }
                return true;
            }
        }

        /**
         * Concurrent maps let range requests and trade threads read and add entries at the same
         * time.
         */
        ConcurrentHashMap<CacheKey, ConcurrentHashMap<Long, Integer>> deltaCache =
            new ConcurrentHashMap<>();
        /**
         * Counts insertions since the last purge, including overwrites of existing timestamps.
         */
        long entryCount = 0;

        private ValueCache() {}

        /**
         * Returns null when either the outer key or the timestamp is missing; the caller then
         * queries the data structure.
         */
        public Integer getEntry(
            String indicatorName,
            SideFlags side,
            int lower,
            int upper,
            long timestamp) {

            ConcurrentHashMap<Long, Integer> cacheEntry = deltaCache.get(
                new CacheKey(indicatorName, side, lower, upper));

            if (cacheEntry == null) {
                return null;
            } else {
                return cacheEntry.get(timestamp);
            }
        }

        /**
         * Stores the delta at a timestamp, creating the inner map on first use.
         */
        public void putEntry(
            String indicatorName,
            SideFlags side,
            int lower,
            int upper,
            long timestamp,
            int value) {

            // the whole cache is dropped once it holds more than 25000 entries
            if (entryCount > 25000) {
                deltaCache.clear();
                entryCount = 0;
                Log.info("Purging CVD cache...");
            }
            // Counted after any purge, so the cache restarts at 1 with the new entry.
            entryCount++;

            ConcurrentHashMap<Long, Integer> cacheEntry = deltaCache.get(
                new CacheKey(indicatorName, side, lower, upper));

            if (cacheEntry == null) {
                cacheEntry = new ConcurrentHashMap<>();
                // If another thread created the inner map first, its map is used, so that no
                // entries are lost.
                ConcurrentHashMap<Long, Integer> oldValue = deltaCache.putIfAbsent(
                    new CacheKey(indicatorName, side, lower, upper), cacheEntry);
                if (oldValue != null) {
                    cacheEntry = oldValue;
                }
            }

            cacheEntry.put(timestamp, value);
        }

        /**
         * Called when historical data is reloaded; the counter is reset together with the maps.
         */
        public void clear() {
            deltaCache.clear();
            entryCount = 0;
        }
    }

    /**
     * Side behaviour derived from a name's suffix. "_buyers" gives buys only; "_sellers" gives
     * sells only, inverted so that sell volume plots positive; any other name includes both sides
     * without inversion.
     */
    public static final class SideFlags {
        public final boolean includeBuys;
        public final boolean includeSells;
        public final boolean inverted;

        public SideFlags(String type) {
            includeBuys = !type.endsWith("_sellers");
            includeSells = !type.endsWith("_buyers");
            inverted = type.endsWith("_sellers");
        }

        @Override
        public String toString() {
            return "[Inc buy: " + includeBuys + ", inc sell: " + includeSells + ", inv: "
                + inverted + "]";
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // 1231 and 1237 are the values Boolean.hashCode gives for true and false, so each flag
            // contributes in the same way as a boxed boolean.
            result = prime * result + (includeBuys ? 1231 : 1237);
            result = prime * result + (includeSells ? 1231 : 1237);
            result = prime * result + (inverted ? 1231 : 1237);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            SideFlags other = (SideFlags) obj;
            if (includeBuys != other.includeBuys) {
                return false;
            }
            if (includeSells != other.includeSells) {
                return false;
            }
            if (inverted != other.inverted) {
                return false;
            }
            return true;
        }
    }

}

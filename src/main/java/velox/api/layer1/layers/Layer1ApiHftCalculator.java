/*
 * Turns each instrument's depth updates into a score and shows it as a bottom-panel indicator and
 * in per-instrument AM frames. onDepth passes every update to that alias's gH. A result with flag
 * b opens an observation window and sets the volume to zero. Later updates inside
 * timeToObserveAfterUpdateNs add result.a to that volume. The first update after the window closes
 * divides the volume by the gH total over the current active-depth limits and sends the score as
 * an HftCalculationUserMessage. onUserMessage registers the indicator and the limits listener once
 * the chain is created, routes scores to open frames and rebuilds the gH map on rewind.
 */
package velox.api.layer1.layers;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import velox.api.layer1.Layer1ApiFinishable;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.Layer1CustomPanelsGetter;
import velox.api.layer1.activation.Layer1ApiPublic;
import velox.api.layer1.annotations.Layer1Injectable;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.layers.utils.OrderBook;
import velox.api.layer1.messages.HftCalculationUserMessage;
import velox.api.layer1.messages.Layer1ApiUserMessageSubscribeActiveDepth;
import velox.api.layer1.messages.UserMessageLayersChainCreatedTargeted;
import velox.api.layer1.messages.UserMessageRewindBase;
import velox.api.layer1.messages.indicators.BoundsInfo;
import velox.api.layer1.messages.indicators.IndicatorColorScheme;
import velox.api.layer1.messages.indicators.IndicatorDisplayLogic;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.api.layer1.messages.indicators.LimitsCalculator;
import velox.api.layer1.messages.indicators.LimitsResponse;
import velox.api.layer1.messages.indicators.ValuesFormatter;
import velox.bookmap.AM;
import velox.bookmap.AO;
import velox.bookmap.Ap;
import velox.bookmap.Ar;
import velox.bookmap.fz;
import velox.bookmap.gH;
import velox.bookmap.ho;
import velox.gui.StrategyPanel;

/**
 * HFT calculation layer displays the HFT indicator. It measures the volume of quotes changed within a short time
 * after an update and compares it to the book volume inside the active depth limits.
 */
@Layer1Injectable
@Layer1StrategyName("HFT calculator")
@Layer1ApiPublic
public class Layer1ApiHftCalculator extends Layer1ApiRelay implements Layer1ApiFinishable, Layer1CustomPanelsGetter, AO, Ar {

    public final static String USER_READABLE_INDICATOR_NAME = "HFT";
    public final static String INDICATOR_NAME = "velox.indicator.High frequency trading";
    public final static Color DEFAULT_COLOR = Color.GREEN;
    public final static Color DEFAULT_COLOR_TEXT = Color.BLUE;
    public static final String INSTRUMENT_DROPDOWN_NAME = "show HFT calculation info";

    /**
     * The default window is 100 ms in nanoseconds: 100 * 1,000,000 = 100,000,000.
     */
    private static final int TIME_TO_OBSERVE_AFTER_UPDATE_DEFAULT_NS = 100 * 1000000;

    /**
     * Holds the getCurrentTime value at which each alias's current window opened. It starts at 0
     * when an instrument is added.
     */
    private final Map<String, Long> aliasToLastObservationStartTimeMap = new HashMap<>();
    /**
     * A key is present only while an observation has not yet been reported. onDepth removes it
     * after its one closing update.
     */
    private final Map<String, Integer> aliasToHftVolumeMap = new HashMap<>();
    private final Map<String, gH> aliasToOrderBookMap = new HashMap<>();
    /**
     * Written only by activeDepthListener and read in onDepth. If an alias has no entry, no score
     * is sent for it.
     */
    private final Map<String, fz.a> activeDepthLimitsMap = new ConcurrentHashMap<>();

    /**
     * onTimeToObserveChanged sets this from milliseconds.
     */
    private long timeToObserveAfterUpdateNs = TIME_TO_OBSERVE_AFTER_UPDATE_DEFAULT_NS;

    private LimitsCalculator limitsCalculator;

    private ValuesFormatter tooltipFormatter;

    private Layer1ApiUserMessageSubscribeActiveDepth.a activeDepthListener;

    /**
     * Every access to this map, here and in onClosed and finish, synchronizes on the map itself.
     */
    private HashMap<String, AM> aliasToHftFrameMap = new HashMap<String, AM>();

    private final String source;


    public Layer1ApiHftCalculator(Layer1ApiProvider provider) {

        super(provider);

        source = provider.getSource();

        limitsCalculator = new LimitsCalculator() {

            @Override
            public LimitsResponse getLimits(double min, double max) {
                // If either bound is NaN, the range is fixed at ±0.02.
                if (Double.isNaN(min) || Double.isNaN(max)) {
                    return new LimitsResponse(-0.02, 0.02);
                }
                // The margin is 10% of max but at least 0.02, and min is ignored. For max 0.5 the
                // margin is 0.05, so the range is [-0.05, 0.55]. For max 0.1 the margin is 0.02,
                // so the range is [-0.02, 0.12].
                double extra = Math.max(0.02, max * 0.1);
                double bottom = 0.0 - extra;
                double top = max + extra;
                return new LimitsResponse(bottom, top);
            }
        };

        tooltipFormatter = new ValuesFormatter() {

            // The "0.00%" pattern multiplies by 100, so 0.1234 is shown as "12.34%".
            private DecimalFormat formatter = new DecimalFormat("0.00%");

            @Override
            public String formatTooltip(double value, double absLimitTop, double absLimitBottom, int roundedValueTop) {
                return formatter.format(value);
            }

            @Override
            public String formatWidget(double value) {
                // The widget rounds to a whole percent: 0.1234 gives round(12.34) = 12, shown as
                // "12%".
                return Math.round(value * 100) + "%";
            }
        };
    }

    @Override
    public void onDepth(String alias, boolean isBid, int price, int size) {
        // For an unknown alias the method returns before super.onDepth, so the update is not
        // passed on.
        gH orderBook = aliasToOrderBookMap.get(alias);
        if (orderBook == null) {
            Log.warn("HFT layer: unknown instrument " + alias);
            return;

        }
        // This is read before the update is applied, so the reporting branch sends the volume
        // gathered before this update.
        int currentHftVolume = aliasToHftVolumeMap.getOrDefault(alias, 0);

        long currentTime = getCurrentTime();
        long observationStartTime = aliasToLastObservationStartTimeMap.getOrDefault(alias, 0L);
        // gH.a is called for every update, whatever branch follows. Its b flag opens a window and
        // its a value is the volume added inside one.
        gH.a result = orderBook.a(isBid, price, size);
        // For a 100,000,000 ns window opened at 1,000,000,000, an update at 1,050,000,000 is
        // 50,000,000 later, so it accumulates. One at 1,200,000,000 closes the window.
        if (result.b) {
            // an update starts a new observation
            aliasToHftVolumeMap.put(alias, 0);
            aliasToLastObservationStartTimeMap.put(alias, currentTime);
        }
        else if (currentTime - observationStartTime < timeToObserveAfterUpdateNs) {
            // still counting some time after update
            aliasToHftVolumeMap.put(alias, currentHftVolume + result.a);
        } else if (aliasToHftVolumeMap.containsKey(alias)) {
            // found first update outside the observation window after last update - count and remove
            fz.a limits = activeDepthLimitsMap.get(alias);
            // Limits arrive only through activeDepthListener. Until then a closed window is
            // dropped without a score.
            if (limits != null) {
                // The cast makes the division floating-point. For example, 300 / 1500 = 0.2, shown
                // as 20%. A zero denominator gives Infinity or NaN, not an exception.
                sendUserMessage(new HftCalculationUserMessage(alias, ((double) currentHftVolume) / orderBook.a(limits.a, limits.b)));
            }
            // After this removal, updates outside the window match no branch until b opens a new
            // window, so each observation reports at most once.
            aliasToHftVolumeMap.remove(alias);
        }

        // Updates are passed on after the calculation.
        super.onDepth(alias, isBid, price, size);
    }

    @Override
    public void onUserMessage(Object data) {

        // The exact-class check leaves subclasses of the message to the other branches and to
        // super.
        if (data.getClass() == HftCalculationUserMessage.class) {

            synchronized (aliasToHftFrameMap) {

                HftCalculationUserMessage message = (HftCalculationUserMessage) data;

                AM hftFrame = aliasToHftFrameMap.get(message.alias);

                if (hftFrame != null) {
                    hftFrame.a(message.score);
                }
            }
        } else if (data instanceof UserMessageRewindBase) {
            UserMessageRewindBase rewindMessage = (UserMessageRewindBase) data;

            // On rewind all per-alias calculation state is dropped, including any open
            // observations. Active-depth limits and open frames are kept.
            aliasToLastObservationStartTimeMap.clear();
            aliasToHftVolumeMap.clear();
            aliasToOrderBookMap.clear();

            for (Map.Entry<String, OrderBook> entry : rewindMessage.aliasToOrderBooksMap.entrySet()) {
                // A fresh gH is built from each order book supplied by the rewind message.
                aliasToOrderBookMap.put(entry.getKey(), new gH(entry.getValue()));
            }
        }

        else if (data.getClass() == UserMessageLayersChainCreatedTargeted.class) {

            UserMessageLayersChainCreatedTargeted chainCreated = (UserMessageLayersChainCreatedTargeted) data;

            // Only a chain-created message aimed at exactly this class sets up the indicator and
            // the subscription.
            if (chainCreated.targetClass == getClass()) {

                // This goes back through onUserMessage, matches none of the branches and so
                // reaches super.
                onUserMessage(new Layer1ApiUserMessageModifyIndicator(
                        Layer1ApiHftCalculator.class,
                        USER_READABLE_INDICATOR_NAME,
                        true,
                        new IndicatorColorScheme() {

                            @Override
                            public ColorDescription[]  getColors() {

                                return new ColorDescription[] {
                                        new ColorDescription(Layer1ApiHftCalculator.class, "HFT", DEFAULT_COLOR, false)
                                };
                            }

                            @Override
                            public String getColorFor(Double value) {
                                return "HFT";
                            }

                            @Override
                            public ColorIntervalResponse getColorIntervalsList(double min, double max) {
                                // Because there are no thresholds, the single "HFT" color covers
                                // the whole range.
                                return new ColorIntervalResponse(new String[] { "HFT" }, new double[] {});
                            }
                        },
                        null,
                        null,
                        DEFAULT_COLOR,
                        DEFAULT_COLOR_TEXT,
                        new IndicatorDisplayLogic()
                            .setLimitsCalculator(limitsCalculator)
                            .setValuesFormatter(tooltipFormatter),
                        null,
                        null,
                        0.01,
                        new BoundsInfo(0.0, 0.0, 0.01),
                        Layer1ApiUserMessageModifyIndicator.GraphType.BOTTOM,
                        true,
                        null,
                        null,
                        null,
                        null
                        ));

                // Each callback overwrites the alias's limits with the latest pair.
                activeDepthListener = (alias, newLimits) -> {
                    activeDepthLimitsMap.put(alias, newLimits);
                };

                onUserMessage(new Layer1ApiUserMessageSubscribeActiveDepth(true, activeDepthListener));
            }
        } else if (data instanceof ho) {
            // The message's a field is the alias whose frame should open.
            showHftFrame(((ho) data).a);
        }

        // Every message is passed on, including those handled above.
        super.onUserMessage(data);
    }

    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        super.onInstrumentAdded(alias, instrumentInfo);

        // Because the start is 0, the first update without b falls outside the window and finds no
        // volume entry, so nothing is sent.
        aliasToLastObservationStartTimeMap.put(alias, 0L);
        aliasToOrderBookMap.put(alias, new gH());
    }

    @Override
    public void onInstrumentRemoved(String alias) {
        super.onInstrumentRemoved(alias);

        aliasToHftVolumeMap.remove(alias);
        aliasToLastObservationStartTimeMap.remove(alias);
        aliasToOrderBookMap.remove(alias);
    }

    /**
     * At most one frame is kept per alias. A second request only logs a message until onClosed
     * removes the entry.
     */
    private void showHftFrame(String alias) {
        synchronized (aliasToHftFrameMap) {
            if (!aliasToHftFrameMap.containsKey(alias)) {
                AM hftFrame = new AM(alias, this);
                aliasToHftFrameMap.put(alias, hftFrame);
                hftFrame.setVisible(true);
            } else {
                Log.info("HFT window for " + alias + " already opened");
            }
        }
    }

    /**
     * Removing the entry lets showHftFrame open a new frame for this alias.
     */
    @Override
    public void onClosed(String alias) {
        synchronized (aliasToHftFrameMap) {
            aliasToHftFrameMap.remove(alias);
        }
    }

    @Override
    public void finish() {
        // reset indicator values first
        for (String alias : aliasToOrderBookMap.keySet()) {
            // A zero score is sent for every known alias before the indicator is removed below.
            sendUserMessage(new HftCalculationUserMessage(alias, 0));
        }

        synchronized (aliasToHftFrameMap) {
            for (AM frame : aliasToHftFrameMap.values()) {
                frame.setVisible(false);
            }
        }

        onUserMessage(new Layer1ApiUserMessageModifyIndicator(
                Layer1ApiHftCalculator.class,
                USER_READABLE_INDICATOR_NAME,
                false));

        // The listener is null if this class never received its chain-created message, so there is
        // nothing to unsubscribe.
        if (activeDepthListener != null) {
            onUserMessage(new Layer1ApiUserMessageSubscribeActiveDepth(false, activeDepthListener));
        }
    }

    @Override
    public void onTimeToObserveChanged(int timeToObserve) {
        // The long literal makes the multiplication use long arithmetic, so large millisecond
        // values do not overflow int. For example, 250 gives 250,000,000 ns.
        this.timeToObserveAfterUpdateNs = timeToObserve * 1000000L;
    }

    @Override
    public int getTimeToObserve() {
        // Integer division truncates any part of a millisecond.
        return (int) (timeToObserveAfterUpdateNs / 1000000L);
    }

    @Override
    public StrategyPanel[] getCustomGuiFor(String s, String s1) {
        // Both arguments are ignored, and each call builds a new Ap.
        return new StrategyPanel[] { new Ap(this) };
    }
}

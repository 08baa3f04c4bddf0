/*
 * Turns iceberg detection events into chart labels and spoken alerts, with one indicator per
 * instrument. A strategy update generator registered under "Iceberg tree" produces TradeEvent
 * values, and the aggregator folds them into per-interval AggregatedOrdersEvent sums keyed by
 * price, mode and delay. calculateValuesInRange reads those sums to draw history, while each
 * online calculator draws live trades until a new label would crowd the previous one, then
 * invalidates. Indicator messages are queued until the layers chain reports ready, and the data
 * structure arrives only after that, so earlier calculations complete empty. Voice alerts go
 * through per-key SoundAlertHandler objects that share one scheduler and play one alert at a time.
 */
package velox.api.layer1.layers;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.lang3.tuple.MutableTriple;

import velox.api.layer1.Layer1ApiAdminListener;
import velox.api.layer1.Layer1ApiAdvancedGeneratorCreator;
import velox.api.layer1.Layer1ApiFinishable;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.Layer1CustomPanelsGetter;
import velox.api.layer1.Layer1Descripted;
import velox.api.layer1.annotations.Layer1Attachable;
import velox.api.layer1.annotations.Layer1ChartControlVisbility;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.common.ListenableHelper;
import velox.api.layer1.config.beans.IcebergIndicatorSettings;
import velox.api.layer1.data.DisconnectionReason;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.LoginFailedReason;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.SystemTextMessageType;
import velox.api.layer1.layers.strategies.interfaces.CalculatedResultListener;
import velox.api.layer1.layers.strategies.interfaces.CustomEventAggregatble;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEvent;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEventAliased;
import velox.api.layer1.layers.strategies.interfaces.InvalidateInterface;
import velox.api.layer1.layers.strategies.interfaces.Layer1IndicatorColorInterface;
import velox.api.layer1.layers.strategies.interfaces.OnlineCalculatable;
import velox.api.layer1.layers.strategies.interfaces.OnlineValueCalculatorAdapter;
import velox.api.layer1.layers.utils.SoundSynthHelper;
import velox.api.layer1.messages.GeneratedEventInfo;
import velox.api.layer1.messages.Layer1ApiSoundAlertCancelMessage;
import velox.api.layer1.messages.Layer1ApiSoundAlertMessage;
import velox.api.layer1.messages.Layer1ApiUserMessageAddStrategyUpdateGenerator;
import velox.api.layer1.messages.UserMessageLayersChainCreatedTargeted;
import velox.api.layer1.messages.indicators.AliasFilter;
import velox.api.layer1.messages.indicators.DataStructureInterface;
import velox.api.layer1.messages.indicators.IndicatorColorInterface;
import velox.api.layer1.messages.indicators.IndicatorColorScheme;
import velox.api.layer1.messages.indicators.IndicatorLineStyle;
import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator;
import velox.api.layer1.messages.indicators.SettingsAccess;
import velox.api.layer1.settings.Layer1ConfigSettingsInterface;
import velox.bookmap.AppConfig;
import velox.bookmap.Annotated;
import velox.bookmap.ConsumerDataInterfaceRequest;
import velox.bookmap.Flagged;
import velox.bookmap.IcebergDetector;
import velox.bookmap.IcebergUpdateGenerator;
import velox.bookmap.Marked;
import velox.bookmap.MenuButton;
import velox.bookmap.MultiplatformProvider;
import velox.bookmap.Tagged;
import velox.bookmap.ThreadUtils;
import velox.colors.ColorsChangedListener;
import velox.gui.StrategyPanel;
import velox.gui.colors.Colors;
import velox.gui.colors.ColorsConfigItem;

/**
 * Strategy that displays detected iceberg orders as markers on the price chart
 * and can announce them with voice alerts.
 */
@Marked
@Annotated
@Layer1Attachable
@Layer1StrategyName("Iceberg displayer")
@Layer1ChartControlVisbility
@Tagged
@Flagged
public class Layer1ApiIcebergDisplayer implements
		Layer1ApiAdminListener, Layer1ApiAdvancedGeneratorCreator,
		Layer1ApiFinishable, Layer1ApiInstrumentListener, Layer1CustomPanelsGetter, Layer1Descripted,
		Layer1IndicatorColorInterface, OnlineCalculatable, Layer1ConfigSettingsInterface {

	/**
	 * One raw detection event as emitted by the update generator: a price level, a size, the side,
	 * the detection mode and a delay. Fields other than time are public and mutable, and the
	 * aggregator and calculators read them directly.
	 */
	public static class TradeEvent implements CustomGeneratedEvent {
		private final long time;
		public int price;
		public int size;
		public boolean isBid;
		public IcebergIndicatorSettings.IcebergDetectionMode mode;
		public int delay;

		public TradeEvent(long time, int price, int size, boolean isBid, IcebergIndicatorSettings.IcebergDetectionMode mode, int delay) {
			this.time = time;
            this.price = price;
			this.size = size;
			this.isBid = isBid;
			this.mode = mode;
			this.delay = delay;
		}

		@Override
		public long getTime() {
			return time;
		}

		@Override
		public Object clone() {
			// Builds a new event with the same field values, so later writes to the copy leave the
			// original unchanged.
			return new TradeEvent(time, price, size, isBid, mode, delay);
		}

		@Override
		public String toString() {
			return "[" + size + " @ " + price + " " + mode + " " + delay + "]";
		}
	}

	/**
	 * Map key for aggregated sizes, holding price, mode and delay in the Triple's left, middle and
	 * right slots. Equality and hashing come from the commons-lang3 Triple element values, so two
	 * keys with the same three values share one map entry. Changing a key's slots after it is put
	 * in a map would leave it in the wrong hash bucket.
	 */
	public static class LevelKey extends MutableTriple<Integer, IcebergIndicatorSettings.IcebergDetectionMode, Integer> {

		public LevelKey(Integer left, IcebergIndicatorSettings.IcebergDetectionMode middle, Integer right) {
			super(left, middle, right);
		}

		public Integer getPrice() {
			return getLeft();
		}

		public IcebergIndicatorSettings.IcebergDetectionMode getMode() {
			return getMiddle();
		}

		public Integer getDelay() {
			return getRight();
		}
	}

	/**
	 * Per-interval aggregate holding the total detected size per LevelKey, kept separately for
	 * bids and asks. The time-only constructor, used by getInitialValue, starts with two empty
	 * maps.
	 */
	public static class AggregatedOrdersEvent implements CustomGeneratedEvent {
		private final long time;
		public Map<LevelKey, Integer> bidOrders = new HashMap<>();
		public Map<LevelKey, Integer> askOrders = new HashMap<>();

		public AggregatedOrdersEvent(long time) {
			this.time = time;
		}
		/**
		 * Copies both maps, so a clone can be aggregated into without changing the source. The
		 * LevelKey objects themselves are shared.
		 */
		public AggregatedOrdersEvent(long time, Map<LevelKey, Integer> bidOrders, Map<LevelKey, Integer> askOrders) {
			this.time = time;
			this.bidOrders = new HashMap<>(bidOrders);
			this.askOrders = new HashMap<>(askOrders);
		}

		@Override
		public long getTime() {
			return time;
		}

		@Override
		public Object clone() {
			return new AggregatedOrdersEvent(time, bidOrders, askOrders);
		}

		@Override
		public String toString() {
			return "[bid orders: " + bidOrders.size() + ", ask orders: " + askOrders.size() + "]" +
					bidOrders + " " + askOrders;
		}
	}

	/**
	 * Position and width of the last label drawn for one key and side, used by the online
	 * calculator to decide whether a new label fits. lastTime is in the provider's time units,
	 * interval is the width of one chart interval in those units, and lastSize holds a width from
	 * sizeToWidth rather than a volume.
	 */
	public static class CalculationState {
		public long lastTime;
		public long interval;
		public int lastSize;

		public CalculationState(long lastTime, long interval, int lastSize) {
			this.lastTime = lastTime;
			this.interval = interval;
			this.lastSize = lastSize;
		}
	}

	/**
	 * One label candidate in interval coordinates. level is the interval index and markerWidth is
	 * the label's span in the same index units, derived from restingSize. price is a double so
	 * that merged labels can sit between price levels.
	 */
	public static final class MarkerData {
		public int level;
		public double price;
		public int restingSize;
		public int markerWidth;
		public final String alias;
		public final boolean isBid;

		private final MarkerFactory factory;

		public MarkerData(MarkerFactory factory, String alias, int level, int price, int restingSize, boolean isBid) {
			this.factory = factory;
			this.alias = alias;
			this.level = level;
			this.price = price;
			this.restingSize = restingSize;
			this.markerWidth = sizeToWidth(restingSize);
            this.isBid = isBid;
		}

		/**
		 * Builds each span as level ± markerWidth/2 and passes both to ThreadUtils.rangesOverlap.
		 * With width 32 the half width is 16, so labels at levels 10 and 40 give spans -6..26 and
		 * 24..56.
		 */
		public boolean overlaps(MarkerData that) {
			return ThreadUtils.rangesOverlap(
					this.level - this.markerWidth / 2, this.level + this.markerWidth / 2,
					that.level - that.markerWidth / 2, that.level + that.markerWidth / 2
			);
		}

		/**
		 * Defers to the factory, which in the displayer is createMarker, so the label image is
		 * rendered only when the marker is emitted.
		 */
		public Marker getMarker() {
			return factory.getMarkerFor(alias, price, restingSize, isBid);
		}

		/**
		 * Combines two labels into one. Level and price become ThreadUtils.weightedAverage of
		 * both, with resting sizes as weights, the sizes are added, and the width is recomputed
		 * from the total. The level is rounded back to an int so the merged label sits on a whole
		 * interval index.
		 */
		public void merge(MarkerData that) {
			this.level = (int) Math.round(ThreadUtils.weightedAverage(
					(double) this.level, (double) this.restingSize,
					(double) that.level, (double) that.restingSize
			));
			this.price = ThreadUtils.weightedAverage(
					this.price, this.restingSize,
					that.price, that.restingSize
			);
			this.restingSize += that.restingSize;
			this.markerWidth = sizeToWidth(this.restingSize);
		}

		@Override
		public String toString() {
			return "[" + level + " " + markerWidth + " " + alias + " " + isBid + " ,rsize " + restingSize + "]";
		}

		public interface MarkerFactory {
			Marker getMarkerFor(String alias, double price, int size, boolean isBid);
		}
	}

	/**
	 * Folds TradeEvent values into AggregatedOrdersEvent totals for the data tree. Each trade adds
	 * its size under its price, mode and delay key on its side, and merging two aggregates adds
	 * every source entry into the destination. For example, bid trades of size 3 and 4 at price
	 * 100 with equal mode and delay end up as one bid entry of 7.
	 */
	public static final CustomEventAggregatble aggregator = new CustomEventAggregatble() {

		@Override
		public CustomGeneratedEvent getInitialValue(long time) {
			return new AggregatedOrdersEvent(time);
		}

		@Override
		public void aggregateAggregationWithValue(CustomGeneratedEvent aggregation, CustomGeneratedEvent value) {
			AggregatedOrdersEvent event = (AggregatedOrdersEvent) aggregation;
			TradeEvent trade = (TradeEvent) value;
			accumulate(event, new LevelKey(trade.price, trade.mode, trade.delay), trade.size, trade.isBid);
        }

		// getOrDefault starting at 0 lets the first trade for a key create its entry, and later
		// trades add to it.
		private void accumulate(AggregatedOrdersEvent aggregation, LevelKey key, int orders, boolean isBid) {
			Map<LevelKey, Integer> aggregatedOrders = isBid ? aggregation.bidOrders : aggregation.askOrders;
			aggregatedOrders.put(key, aggregatedOrders.getOrDefault(key, 0) + orders);
		}

		@Override
		public void aggregateAggregationWithAggregation(CustomGeneratedEvent aggregationDst, CustomGeneratedEvent aggregationSrc) {
			AggregatedOrdersEvent aggrDst = (AggregatedOrdersEvent) aggregationDst;
			AggregatedOrdersEvent aggrSrc = (AggregatedOrdersEvent) aggregationSrc;
			accumulateAll(aggrDst, aggrSrc.bidOrders, true);
			accumulateAll(aggrDst, aggrSrc.askOrders, false);
		}

		private void accumulateAll(AggregatedOrdersEvent aggregation, Map<LevelKey, Integer> orders, boolean isBid) {
			orders.forEach((level, ordersAmount) -> accumulate(aggregation, level, ordersAmount, isBid));
		}
	};

	/**
	 * Raw event classes requested from the data tree. Their aggregated values are keyed by the
	 * class's string form; see getTreeEvent.
	 */
	public static final Class<?>[] eventClasses = {
			TradeEvent.class, };

	private Layer1ApiProvider provider;

	private static final Color bidColor = Colors.DEFAULT_COLOR_BID;
	private static final Color askColor = Colors.DEFAULT_COLOR_ASK;

	/**
	 * Binds MarkerData to this instance's createMarker, so labels use the current per-key colors
	 * when built.
	 */
	private MarkerData.MarkerFactory markerFactory = (alias, price, restingSize, isBid) ->
			createMarker(alias, price, restingSize, isBid);

	/**
	 * Invalidation callbacks from createOnlineValueCalculator, keyed by the alias passed there.
	 * invalidate looks them up to force a recalculation.
	 */
	private Map<String, InvalidateInterface> invalidators = new ConcurrentHashMap<>();

	/**
	 * Set when the chain-created message targeted at this class arrives and cleared by finish.
	 * Until then, indicator messages are queued, generator and removal messages are skipped, and
	 * invalidations do nothing.
	 */
	private boolean chainReady = false;

	private SettingsAccess settingsAccess;

	/**
	 * Filled asynchronously by the ConsumerDataInterfaceRequest callback after the chain is ready.
	 * While it is null, range calculations complete with no data and new online calculators get an
	 * empty adapter.
	 */
	private DataStructureInterface dataStructure;

	/**
	 * Messages produced before the chain is ready, guarded by synchronizing on the list itself and
	 * sent in queue order when the chain becomes ready.
	 */
	private List<Object> pendingMessages = new ArrayList<>();

	/**
	 * Guards fullNameToAlias and aliasToFullName, which are plain HashMaps touched from instrument
	 * callbacks and from calculation calls.
	 */
	private Object lock = new Object();

	private Map<String, String> fullNameToAlias = new HashMap<>();
	private Map<String, String> aliasToFullName = new HashMap<>();

	/**
	 * Last-drawn label state per key and side. It is written at the end of each range calculation
	 * and by online calculators, and read to decide whether a live label fits.
	 */
	private Map<String, CalculationState> bidStates = new ConcurrentHashMap<>();
	private Map<String, CalculationState> askStates = new ConcurrentHashMap<>();

	private Map<String, Double> sizeMultipliers = new ConcurrentHashMap<>();
	private Map<String, ProviderType> providerTypes = new ConcurrentHashMap<>();

	/**
	 * Voice alert handlers per alias, created on the first matching trade. SoundAlertHandler also
	 * uses this map as its lock when scanning all handlers, so every access must synchronize on
	 * it.
	 */
	private HashMap<String, SoundAlertHandler> soundAlertHandlers = new HashMap<>();
	/**
	 * Single thread that runs all alert selection and playback tasks; it is shut down in finalize.
	 */
	private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

	public Layer1ApiIcebergDisplayer(Layer1ApiProvider provider) {
		this.provider = provider;
		ListenableHelper.addListeners(provider, this);
	}

	/**
	 * The key is the instrument name, then '#', then the indicator name, so instrument "ABC" gives
	 * "ABC#Iceberg displayer". getInstrumentName reverses this.
	 */
	private String buildKey(String indicatorFullName, String instrumentFullName) {
		return instrumentFullName + "#" + indicatorFullName;
	}

	/**
	 * Returns the text before the first '#'. A string with no '#' makes indexOf return -1, and
	 * substring then throws.
	 */
	private String getInstrumentName(String aliase) {
		return aliase.substring(0, aliase.indexOf("#"));
	}

	@Override
	public void calculateValuesInRange(String indicatorName, String alias, long t0, long intervalWidth, int intervalsNumber,
			CalculatedResultListener listener) {

		// There is no data tree yet, so the request is closed with no responses instead of being
		// left waiting.
		if (dataStructure == null) {
			listener.setCompleted();
			return;
		}

		IcebergIndicatorSettings settings = getSettings(alias);
		synchronized (lock) {
			// Only indicator names registered by onInstrumentAdded and not yet removed are served.
			if (fullNameToAlias.get(indicatorName) == null) {
				listener.setCompleted();
				return;
			}
		}
		// The response list is read at indices 1..intervalsNumber below, with index i filling
		// output slot i - 1. Index 0 is not read.
		List<DataStructureInterface.TreeResponseInterval> response = dataStructure.get(
				Layer1ApiIcebergDisplayer.class, "Iceberg tree",
				t0, intervalWidth, intervalsNumber, alias, eventClasses);

		List<MarkerData> bidMarkerData = new ArrayList<>();
		List<MarkerData> askMarkerData = new ArrayList<>();

		// The filters are read once, so the whole range is drawn with one consistent set of
		// settings.
		IcebergIndicatorSettings.IcebergDetectionMode mode = settings.getMode();
		int currentMaxDelay = settings.getCurrentMaxDelay();
		int currentMinSize = settings.getCurrentMinSingleEventSize();

		for (int i = 1; i <= intervalsNumber; i++) {
			AggregatedOrdersEvent event = getTreeEvent(response.get(i));
			int level = i - 1;
			if (event != null) {
				// Keeps entries for the selected mode whose delay is at or below the maximum and
				// whose aggregated size in this interval reaches the minimum single-event size.
				// Because the size test is applied to the per-interval total, several small events
				// at one key can pass together.
				UnaryOperator<Stream<Map.Entry<LevelKey, Integer>>> flt = stream -> stream
						.filter(e -> e.getKey().getMode() == mode)
						.filter(e -> e.getKey().getDelay() <= currentMaxDelay)
						.filter(e -> e.getValue() >= currentMinSize)
						;
				// Entries are added in increasing interval order, so each list is sorted by level
				// before merging. mergeOverlapping and the emitting loop below rely on that order.
				flt.apply(event.bidOrders.entrySet().stream()).forEach(e -> {
					addMarkerEvent(alias, level, e.getKey().getPrice(), e.getValue(), true, bidMarkerData);
				});
				flt.apply(event.askOrders.entrySet().stream()).forEach(e -> {
					addMarkerEvent(alias, level, e.getKey().getPrice(), e.getValue(), false, askMarkerData);
				});
			}

		}
		// Merging happens per side only, so a bid label and an ask label can still share an
		// interval.
		mergeOverlapping(bidMarkerData);
		mergeOverlapping(askMarkerData);

		// Each side keeps its own cursor into its sorted list and emits an entry in the slot whose
		// index equals its level. This relies on levels staying in ascending order after merging.
		int bidIndex = 0, askIndex = 0;
		long bidTime = 0, askTime = 0;
		int bidLastWidth = 0, askLastWidth = 0;
		for (int i = 0; i < intervalsNumber; i++) {
			ArrayList<Marker> markers = new ArrayList<>();
			while (bidIndex < bidMarkerData.size() && bidMarkerData.get(bidIndex).level == i) {
				markers.add(bidMarkerData.get(bidIndex).getMarker());
				bidLastWidth = bidMarkerData.get(bidIndex).markerWidth;
				// Records the end time of the interval holding the side's last label. For example,
				// t0 = 1000, width 10 and i = 4 give 1050.
				bidTime = t0 + intervalWidth * (i + 1);
				bidIndex++;
			}
			while (askIndex < askMarkerData.size() && askMarkerData.get(askIndex).level == i) {
				markers.add(askMarkerData.get(askIndex).getMarker());
				askLastWidth = askMarkerData.get(askIndex).markerWidth;
				askTime = t0 + intervalWidth * (i + 1);
				askIndex++;
			}
			// When visible, exactly one response is provided per interval, which keeps slot
			// positions aligned. When hidden, only completion is reported.
			if (settings.isGlobalVisible()) {
				listener.provideResponse(markers);
			}
		}

		// Stores where the most recent label of each side ends so online calculators can measure
		// spacing. A side with no labels gets time 0 and width 0.
		bidStates.put(alias, new CalculationState(bidTime, intervalWidth, bidLastWidth));
		askStates.put(alias, new CalculationState(askTime, intervalWidth, askLastWidth));

		listener.setCompleted();
	}

	/**
	 * Walks the sorted list and folds each following label into the current one while they
	 * overlap, removing the absorbed entry. Because the merged label is wider, it is re-tested
	 * against its new neighbour before moving on. The list is changed in place.
	 */
	private void mergeOverlapping(List<MarkerData> data) {
		for (int i = 0; i < data.size() - 1; i++) {
			MarkerData marker = data.get(i);
			while (i < data.size() - 1 && marker.overlaps(data.get(i + 1))) {
				marker.merge(data.get(i + 1));
				data.remove(i + 1);
			}
		}
	}

	/**
	 * Zero-size entries are dropped because they would render no label.
	 */
	private void addMarkerEvent(String alias, int level, int price, int restingSize, boolean isBid, List<MarkerData> markerData) {
		if (restingSize == 0)
			return;
		MarkerData marker = new MarkerData(markerFactory, alias, level, price, restingSize, isBid);
		markerData.add(marker);
	}

	/**
	 * Returns null for size 0, and callers check for null before emitting.
	 */
	private Marker createMarker(String alias, double price, int restingSize, boolean isBid) {
		if (restingSize == 0)
			return null;
		// The color is the saved per-key color for "bid" or "ask", falling back to the defaults in
		// getColor.
		BufferedImage image = renderLabel(
				getColor(alias, isBid ? "bid" : "ask"),
				restingSize, isBid, sizeMultipliers.getOrDefault(alias, 1.0));
		// Both labels are shifted left by half the image width to center on the price. Bid labels
		// are also offset by minus the image height, and ask labels by zero.
		if (isBid)
			return new Marker(price, -image.getWidth() / 2, -image.getHeight(), image);
		else
			return new Marker(price, -image.getWidth() / 2, 0, image);
	}

	/**
	 * Maps a size to a width between 32 and 149. The size is capped at 200, then the width is 32 +
	 * 118·(size − 1)/200 with integer division. Size 1 gives 32, size 100 gives 32 + 11682/200 =
	 * 90, and size 200 or more gives 32 + 23482/200 = 149. Size 0 gives 32 because −118/200
	 * truncates to 0.
	 */
	public static int sizeToWidth(int restingSize) {
		return 32 + (118 * (Math.min(restingSize, 200) - 1)) / 200;
	}

	/**
	 * Draws a 65-pixel-tall transparent image holding a 50-pixel stem and the formatted size in
	 * 16pt bold Arial. With isBigLabel true the stem is at the top and the text below it; with
	 * false the stem is at the bottom and the text above. The width reuses sizeToWidth on 15 per
	 * character, so two characters give sizeToWidth(30) = 49 pixels.
	 */
	public static BufferedImage renderLabel(Color backgroundColor, int size, boolean isBigLabel, double sizeMultiplier) {
		String text = ThreadUtils.formatVolume(size);
		int width = sizeToWidth(text.length() * 15);
		int height = 15 + 50;
		BufferedImage im = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D) im.getGraphics();
		g.setRenderingHints(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
		g.setColor(backgroundColor);
		g.setFont(new Font("Arial", Font.BOLD, 16));
		FontMetrics fontMetrics = g.getFontMetrics();
		int textWidth = (int) fontMetrics.getStringBounds(text, g).getWidth();
		int textLeft = (width - textWidth) / 2;
		int textHeight = 15;
		int textBaseLine = textHeight;
		int ac = width / 2;
		if (isBigLabel) {
			g.drawLine(ac, 0, ac, 49);
			g.drawString(text, textLeft, 50 + textBaseLine);
		} else {
			g.drawLine(ac, height - 1, ac, height - 50);
			g.drawString(text, textLeft, textBaseLine - 3);
		}
		// Releases the graphics context; the image stays usable.
		g.dispose();
		return im;
	}

	/**
	 * The aggregated value for TradeEvent is looked up under TradeEvent.class.toString(), which is
	 * "class " followed by the binary name. Returns null when the interval has no such entry.
	 */
	private AggregatedOrdersEvent getTreeEvent(DataStructureInterface.TreeResponseInterval intervalData) {
		String eventClassName = TradeEvent.class.toString();
		Object obj = intervalData.events.get(eventClassName);
		if (obj != null) {
			return (AggregatedOrdersEvent)obj;
		}
		return null;
	}

	@Override
	public OnlineValueCalculatorAdapter createOnlineValueCalculator(String indicatorFullName, String alias, long t0,
			Consumer<Object> markerConsumer, InvalidateInterface invalidateInterface) {
		// Stored before the null check, so a calculator made before the data tree arrives can
		// still be invalidated once it does.
		invalidators.put(alias, invalidateInterface);

		if (dataStructure == null) {
			return new OnlineValueCalculatorAdapter() {};
		}

		// Settings are read once here and used for this calculator's lifetime; saveSettings
		// invalidates indicators after any change.
		IcebergIndicatorSettings settings = getSettings(alias);

		// Shared by the calculator below. Once it is set, every later trade fails the match test,
		// so this calculator draws nothing more after asking for invalidation.
		final CancelFlag cancelFlag = new CancelFlag();

		return new OnlineValueCalculatorAdapter() {
			// False until real-time data starts. Until then, trades are merged into bidData and
			// askData instead of being drawn.
			private boolean started = false;
			// Accumulators for trades seen before real-time start, beginning at size 0 on level 0.
			private MarkerData bidData = new MarkerData(markerFactory, alias, 0, 0, 0, true);
			private MarkerData askData = new MarkerData(markerFactory, alias, 0, 0, 0, false);

			@Override
			public void onRealTimeDataStart() {
				// started is set before sending, so trades arriving afterwards are drawn directly.
				this.started = true;
				sendInitialMarker(bidData, true);
				sendInitialMarker(askData, false);
			}

			private void sendInitialMarker(MarkerData data, boolean isBid) {
				// createMarker returns null for a zero accumulator, so nothing is sent when no
				// trade arrived before the start. A missing state from the range calculation also
				// suppresses the label.
				Marker bidMarker = createMarker(alias, data.price, data.restingSize, isBid);
				CalculationState state = (isBid ? bidStates : askStates).get(alias);
				if (bidMarker != null && state != null) {
					markerConsumer.accept(bidMarker);
					// Resets spacing to now and to this label's width, so the next live label is
					// measured from here.
					state.lastTime = provider.getCurrentTime();
					state.lastSize = sizeToWidth(data.restingSize);
				}

			}

			@Override
			public void onUserMessage(Object data) {
				if (data instanceof CustomGeneratedEventAliased) {
					CustomGeneratedEventAliased e = (CustomGeneratedEventAliased) data;
					if (e.event instanceof TradeEvent) {
						TradeEvent trade = (TradeEvent) e.event;
						if (trade.size <= 0) {
							return;
						}

						// A trade counts only if it is for this calculator's alias, the calculator
						// is not cancelled, the chain is ready, and the trade is within the delay
						// and single-event size limits.
						boolean match = e.alias.equals(alias)
								&& !cancelFlag.cancelled
								&& isChainReady(Layer1ApiIcebergDisplayer.this)
								&& trade.delay <= settings.getCurrentMaxDelay()
								&& trade.size >= settings.getCurrentMinSingleEventSize()
								;
						// A hidden indicator or a different detection mode also drops the trade.
						if (!settings.isGlobalVisible() || settings.getMode() != trade.mode || !match) {
							return;
						}

						double price = trade.price;
						int size = trade.size;
						boolean isBid = trade.isBid;
						if (started) {
							OnlineCalculatable.Marker marker = createMarkerFor(Layer1ApiIcebergDisplayer.this,
											alias, price, size, isBid);
							if (marker != null) {
								CalculationState state = (CalculationState) (isBid
										? getBidStates(Layer1ApiIcebergDisplayer.this)
										: getAskStates(Layer1ApiIcebergDisplayer.this)).get(alias);
								// Number of whole intervals since the last label; for example, now
								// 1300, lastTime 1000 and interval 10 give 30. With no state the
								// span is unlimited.
								long markerSpan = (state == null) ? Long.MAX_VALUE : (getProvider(Layer1ApiIcebergDisplayer.this).getCurrentTime() - state.lastTime) / state.interval;
								// Draw only if the new marker does not overlap the previous one, otherwise recalculate
								if (state == null || state.lastSize + sizeToWidth(size) <= markerSpan) {
									markerConsumer.accept(marker);
									if (state != null) {
										state.lastTime = getProvider(Layer1ApiIcebergDisplayer.this).getCurrentTime();
										state.lastSize = sizeToWidth(size);
									}
									return;
								}
								// The label would be too close, so this calculator stops accepting
								// trades and the indicator for this alias is invalidated.
								cancelFlag.cancel();
								invalidateFor(Layer1ApiIcebergDisplayer.this, alias);

								return;
							}
						} else {
							// Before real-time start, weighted merging keeps one running label per
							// side. All entries use level 0, so only price and size change.
							MarkerData markerData = isBid ? bidData : askData;
							markerData.merge(new MarkerData(getMarkerFactory(Layer1ApiIcebergDisplayer.this), alias, 0,
									(int)Math.round(price), size, isBid));
						}
					}
				}
			}
		};
	}

	@Override
	public void onInstrumentAdded(String name, InstrumentInfo info) {
		// Records the provider type and size multiplier under the instrument name, builds the key,
		// and registers the indicator name in both lookup maps before the add message is sent or
		// queued.
		ProviderType providerType = MultiplatformProvider.parseProviderType(info.type);
		providerTypes.put(name, providerType);
		String strategyName = "Iceberg displayer";
		String alias = buildKey(strategyName, name);
		double sizeMultiplier = info.sizeMultiplier;
		sizeMultipliers.put(name, sizeMultiplier);
		// The built message supplies fullName, which calculateValuesInRange checks against
		// fullNameToAlias.
		Layer1ApiUserMessageModifyIndicator msg = buildIndicator(alias, name, true);
		synchronized (lock) {
			fullNameToAlias.put(msg.fullName, alias);
			aliasToFullName.put(alias, msg.fullName);
		}

		sendOrQueue(msg);
	}

	@Override
	public void onInstrumentRemoved(String name) {
		// Rebuilds the same key as onInstrumentAdded so the matching map entries are found. When
		// the chain is not ready the removal is dropped rather than queued, unlike additions.
		String alias = buildKey("Iceberg displayer", name);
		Layer1ApiUserMessageModifyIndicator msg = buildIndicator(alias, name, false);
		synchronized (lock) {
			fullNameToAlias.remove(msg.fullName);
			aliasToFullName.remove(alias);
		}
		if (chainReady) {
			provider.sendUserMessage(msg);
		}
	}

	@Override
	public void onInstrumentNotFound(String symbol, String exchange, String type) {}

	@Override
	public void onInstrumentAlreadySubscribed(String symbol, String exchange, String type) {}

	@Override
	public void onLoginFailed(LoginFailedReason reason, String message) {
	}

	@Override
	public void onLoginSuccessful() {
	}

	@Override
	public void onConnectionLost(DisconnectionReason reason, String message) {}

	@Override
	public void onConnectionRestored() {}

	@Override
	public void onSystemTextMessage(String message, SystemTextMessageType messageType) {}

	@Override
	public void onUserMessage(Object data) {
		// Requires an exact class match and this class as target, so chain messages meant for
		// other layers are ignored.
		if (data.getClass() == UserMessageLayersChainCreatedTargeted.class) {
			if (((UserMessageLayersChainCreatedTargeted) data).targetClass == getClass()) {
				chainReady = true;
				// The data structure arrives through the callback, so dataStructure may still be
				// null right after this line.
				provider.sendUserMessage(new ConsumerDataInterfaceRequest(dataStructure -> {
					this.dataStructure = dataStructure;
				}));
				// Sends queued messages in the order they were queued, then empties the queue.
				synchronized (pendingMessages) {
					for (Object msg : pendingMessages) {
						provider.sendUserMessage(msg);
					}
					pendingMessages.clear();
				}
				// Invalidates every registered indicator so it recomputes against the chain.
				refreshAllIndicators();
			}
		} else if (data instanceof CustomGeneratedEventAliased) {
			CustomGeneratedEventAliased aliased = (CustomGeneratedEventAliased) data;
			if (!(aliased.event instanceof TradeEvent)) {
				return;
			}
			TradeEvent trade = (TradeEvent) aliased.event;
			if (trade.size <= 0) {
				return;
			}
			IcebergIndicatorSettings settings = getSettings(aliased.alias);
			// Applies the same filters as the chart, plus the voice switch below.
			boolean match = trade.mode == settings.getMode()
					&& trade.delay <= settings.getCurrentMaxDelay()
					&& trade.size >= settings.getCurrentMinSingleEventSize();
			if (!settings.isVoiceEnabled() || !settings.isGlobalVisible() || !match) {
				return;
			}
			SoundAlertHandler handler;
			synchronized (soundAlertHandlers) {
				// putIfAbsent under the map's lock keeps one handler per alias. A new handler
				// object is constructed on every call, but only the first one for an alias is
				// stored.
				soundAlertHandlers.putIfAbsent(aliased.alias, new SoundAlertHandler(aliased.alias, scheduler, provider, soundAlertHandlers, this, sizeMultipliers.getOrDefault(aliased.alias, 1.0)));
				handler = soundAlertHandlers.get(aliased.alias);
			}
			handler.onTrade(trade);
		}
	}

	/**
	 * Calls invalidate with the instrument part of each registered key, so "ABC#Iceberg displayer"
	 * gives "ABC".
	 */
	private void refreshAllIndicators() {
		synchronized (lock) {
			aliasToFullName.keySet().forEach(alias -> invalidate(getInstrumentName(alias)));
		}
	}

	/**
	 * Sends at once when the chain is ready; otherwise keeps the message for the chain-created
	 * handler to send.
	 */
	private void sendOrQueue(Object msg) {
		if (chainReady) {
			provider.sendUserMessage(msg);
		} else {
			synchronized (pendingMessages) {
				pendingMessages.add(msg);
			}
		}
	}

	/**
	 * Builds an add or remove message for one instrument's indicator. It is drawn on the primary
	 * chart with no line, computed and colored through this object, and shown only for the alias
	 * equal to name.
	 */
	private Layer1ApiUserMessageModifyIndicator buildIndicator(
			String alias, String name, boolean addOrRemove)
	{
		IndicatorColorScheme colorScheme = new IndicatorColorScheme() {
			// Two colors - bids and asks

			@Override
			public ColorDescription[] getColors() {
				// Declares the two named colors "ask" and "bid" with the class defaults. Labels
				// themselves take their colors from getColor.
				ColorDescription[] colors = new ColorDescription[] {
						new ColorDescription(
								Layer1ApiIcebergDisplayer.class,
								"ask",
								getAskColor(),
								false),
						new ColorDescription(
								Layer1ApiIcebergDisplayer.class,
								"bid",
								getBidColor(),
								false)
				};
				return colors;
			}

			@Override
			public ColorIntervalResponse getColorIntervalsList(double intervalWidth, double zeroLevel) {
				return new ColorIntervalResponse(new String[] { "ask" },
						new double[] {
				});
			}

			@Override
			public String getColorFor(Double level) {
				return "ask";
			}
		};
		return Layer1ApiUserMessageModifyIndicator
				.builder(Layer1ApiIcebergDisplayer.class, alias)
				.setIsAdd(addOrRemove)
				.setIsSupportWidget(false)
				.setOnlineCalculatable(this)
				.setGraphType(Layer1ApiUserMessageModifyIndicator.GraphType.PRIMARY)
				.setIndicatorColorScheme(colorScheme)
				.setColorInterface(this)
				.setAliasFiler(new AliasFilter() {
					@Override
					public boolean isDisplayedForAlias(String incomingAlias) {
						return incomingAlias.equals(name);
					}
				})
				.setIndicatorLineStyle(IndicatorLineStyle.NONE)
				.build();
	}

	/**
	 * Registers the generator only once the chain is ready, then invalidates indicators so they
	 * read the tree.
	 */
	@Override
	public void onAddGenerators() {
		if (chainReady) {
			provider.sendUserMessage(createGenerator(true));
			refreshAllIndicators();
		}
	}

	@Override
	public void onRemoveIndicators() {
		// Removes the generator; nothing is sent before the chain is ready.
		if (chainReady) {
			provider.sendUserMessage(createGenerator(false));
		}
	}

	@Override
	public void onSettingsChanged() {
		refreshAllIndicators();
	}

	@Override
	public void finish() {
		// Clears callbacks first, so invalidate finds nothing during shutdown.
		invalidators.clear();
		synchronized (lock) {
			// Sends a removal for each registered indicator while the chain is still marked ready,
			// then clears the maps. chainReady is reset last so these sends are not skipped.
			aliasToFullName.keySet().forEach(alias -> {
				String instrName = getInstrumentName(alias);
				if (chainReady) {
					provider.sendUserMessage(buildIndicator(alias, instrName, false));
				}
			});
			fullNameToAlias.clear();
			aliasToFullName.clear();
		}
		bidStates.clear();
		askStates.clear();
		chainReady = false;
	}

	@Override
	protected void finalize() throws Throwable {
		// Stops the alert scheduler when this object is collected. Under ExecutorService.shutdown,
		// tasks already submitted still run and new ones are rejected.
		scheduler.shutdown();
	}

	@Override
	public String getDescription() {
		return "" +
				"Displays hidden volume based on the difference between pending orders " +
				"size and actual transacted size. For more information " +
				"<a href='https://www.vendor.example/api/v1/redirect/studies/iceberg' style=\"color: #FFFFFF\">" +
				"click here</a>.";
	}

	@Override
	public StrategyPanel[] getCustomGuiFor(String alias, String name) {
		// Builds the settings panels for one key: detection mode with its two tuning spinners,
		// label colors, voice template, and the voice size filter. Each control re-reads the
		// settings, changes one value and saves, and each save invalidates all indicators.
		IcebergIndicatorSettings settings = getSettings(alias);
		// Panels are disabled until the chain is ready and the indicator is visible.
		boolean enabled = chainReady && settings.isGlobalVisible();

		StrategyPanel settingsPanel = new StrategyPanel("Detection algorithm");

		IcebergIndicatorSettings.IcebergDetectionMode mode = settings.getMode();
		JRadioButton unfloverflow = new JRadioButton("Underflow",
				mode == IcebergIndicatorSettings.IcebergDetectionMode.UNDERFLOW);
		JRadioButton postTradeIncrease = new JRadioButton("Resistance",
				mode == IcebergIndicatorSettings.IcebergDetectionMode.POST_TRADE_INCREASE);
		JRadioButton nativ = new JRadioButton("Native",
				mode == IcebergIndicatorSettings.IcebergDetectionMode.NATIVE);
		unfloverflow.setToolTipText("Detect iceberg if volume traded exceeds volume available");
		postTradeIncrease.setToolTipText("Detect iceberg if size on the level increases shortly after trade");
		nativ.setToolTipText("<html>Use custom iceberg detection algorithm optimized for this platform" +
				"<br/>(Provides best detection when available)</html>");
		ButtonGroup modesGroup = new ButtonGroup();
		modesGroup.add(unfloverflow);
		modesGroup.add(postTradeIncrease);
		modesGroup.add(nativ);
		// The delay is shown in milliseconds but saved after multiplying by 1,000,000, so 0.5
		// becomes 500000. The maximum is IcebergDetector.recentWindowNanos divided by the same
		// factor, and both the minimum and the step are 0.01.
		JSpinner delaySpinner = new JSpinner(new SpinnerNumberModel(
				settings.getMaxPostTradeIncreaseDelay() / 1000000.,
				0.01,
				IcebergDetector.recentWindowNanos / 1000000., 0.01));
		JSpinner increaseSpinner = new JSpinner(new SpinnerNumberModel(
				settings.getMinPostTradeIncreaseSize(),
				1, 10000, 1));
		delaySpinner.setToolTipText("<html>How long to look for size increase after the trade." +
				"<br/>Lower value means more precise detection, but requires higher data quality.</html>");
		increaseSpinner.setToolTipText("<html>Filter out smaller detection events." +
				"<br/>Note, that this is applied to individual events, not to total iceberg size.<html>");
		// The delay and size spinners apply only to Resistance mode, so they are enabled only
		// while that button is selected.
		Runnable updateSpinnersAvailability = () -> {
			delaySpinner.setEnabled(postTradeIncrease.isSelected());
			increaseSpinner.setEnabled(postTradeIncrease.isSelected());
		};
		unfloverflow.addActionListener(e -> {
			IcebergIndicatorSettings settings1 = getSettings(alias);
			settings1.setMode(IcebergIndicatorSettings.IcebergDetectionMode.UNDERFLOW);
			saveSettings(alias, settings1);
			updateSpinnersAvailability.run();

		});
		postTradeIncrease.addActionListener(e -> {
			IcebergIndicatorSettings settings1 = getSettings(alias);
			settings1.setMode(IcebergIndicatorSettings.IcebergDetectionMode.POST_TRADE_INCREASE);
			saveSettings(alias, settings1);
			updateSpinnersAvailability.run();
		});
		nativ.addActionListener(e -> {
			IcebergIndicatorSettings settings1 = getSettings(alias);
			settings1.setMode(IcebergIndicatorSettings.IcebergDetectionMode.NATIVE);
			saveSettings(alias, settings1);
			updateSpinnersAvailability.run();
		});
		delaySpinner.addChangeListener(e -> {
			IcebergIndicatorSettings settings1 = getSettings(alias);
			// The spinner model holds a Double, so the value is cast to double before scaling back
			// and rounding.
			settings1.setMaxPostTradeIncreaseDelay((int) Math.round((double)delaySpinner.getValue() * 1000000.));
			saveSettings(alias, settings1);
		});
		increaseSpinner.addChangeListener(e -> {
			IcebergIndicatorSettings settings1 = getSettings(alias);
			settings1.setMinPostTradeIncreaseSize((int) increaseSpinner.getValue());
			saveSettings(alias, settings1);
		});

		settingsPanel.setLayout(new GridBagLayout());

		// Rows: Underflow on row 0; Resistance, delay label and spinner, and min size label and
		// spinner across columns 0 to 4 on row 1; Native on row 2.
		int i = 0;
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = i;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(5, 5, 0, 0);
		settingsPanel.add(unfloverflow, c);
		i++;

		GridBagConstraints c0 = new GridBagConstraints();
		c0.gridx = 0;
		c0.gridy = i;
		c0.fill = GridBagConstraints.HORIZONTAL;
		c0.weightx = 1;
		c0.gridwidth = 1;
		c0.anchor = GridBagConstraints.EAST;
		c0.insets = new Insets(5, 5, 0, 0);
		settingsPanel.add(postTradeIncrease, c0);

		GridBagConstraints c1 = new GridBagConstraints();
		c1.gridx = 1;
		c1.gridy = i;
		c1.fill = GridBagConstraints.HORIZONTAL;
		c1.weightx = 1;
		c1.gridwidth = 1;
		c1.anchor = GridBagConstraints.WEST;
		c1.insets = new Insets(7, 5, 0, 0);
		settingsPanel.add(new JLabel("Delay (ms):"), c1);

		GridBagConstraints c2 = new GridBagConstraints();
		c2.gridx = 2;
		c2.gridy = i;
		c2.fill = GridBagConstraints.HORIZONTAL;
		c2.weightx = 1;
		c2.gridwidth = 1;
		c2.anchor = GridBagConstraints.EAST;
		c2.insets = new Insets(5, 0, 0, 0);
		settingsPanel.add(delaySpinner, c2);

		GridBagConstraints c3 = new GridBagConstraints();
		c3.gridx = 3;
		c3.gridy = i;
		c3.fill = GridBagConstraints.HORIZONTAL;
		c3.weightx = 1;
		c3.gridwidth = 1;
		c3.anchor = GridBagConstraints.WEST;
		c3.insets = new Insets(7, 15, 0, 0);
		settingsPanel.add(new JLabel("Min size:"), c3);

		GridBagConstraints c4 = new GridBagConstraints();
		c4.gridx = 4;
		c4.gridy = i;
		c4.fill = GridBagConstraints.HORIZONTAL;
		c4.weightx = 1;
		c4.gridwidth = 1;
		c4.anchor = GridBagConstraints.EAST;
		c4.insets = new Insets(5, 0, 0, 0);
		settingsPanel.add(increaseSpinner, c4);

		i++;
		GridBagConstraints c20 = new GridBagConstraints();
		c20.gridx = 0;
		c20.gridy = i;
		c20.fill = GridBagConstraints.HORIZONTAL;
		c20.weightx = 1;
		c20.gridwidth = 1;
		c20.anchor = GridBagConstraints.EAST;
		c20.insets = new Insets(5, 5, 5, 0);
		settingsPanel.add(nativ, c20);

		i++;
		StrategyPanel figuresPanel = new StrategyPanel("Icebergs on chart");
		// Reads and writes colors per key through the settings; listener registration is ignored.
		IndicatorColorInterface customColorInterface = new IndicatorColorInterface() {

			@Override
			public void set(String colorName, Color color) {
				setColor(alias, colorName, color);
			}

			@Override
			public Color getOrDefault(String colorName, Color def) {
				Color color = settingsOf(Layer1ApiIcebergDisplayer.this, alias).getColor(colorName);
				return color == null ? def : color;
			}

			@Override
			public void addColorChangeListener(ColorsChangedListener listener) {}
		};
		String strbidColor = "bid";
		// Changing a color invalidates this key's indicator so labels are rendered again.
		ColorsConfigItem bidColorConfig = new ColorsConfigItem(strbidColor, "Bid color:", true, bidColor, customColorInterface, new ColorsChangedListener() {

			@Override
			public void onColorsChanged() {
				invalidateFor(Layer1ApiIcebergDisplayer.this, alias);
			}
		});
		String strAskColor = "ask";
		ColorsConfigItem askColorConfig = new ColorsConfigItem(strAskColor, "Ask color:", true, askColor, customColorInterface, new ColorsChangedListener() {

			@Override
			public void onColorsChanged() {
				invalidateFor(Layer1ApiIcebergDisplayer.this, alias);
			}
		});
		figuresPanel.setLayout(new GridBagLayout());

		int j = 0;
		GridBagConstraints c5 = new GridBagConstraints();
		c5.gridx = 0;
		c5.gridy = j;
		c5.fill = GridBagConstraints.HORIZONTAL;
		c5.weightx = 1;
		c5.gridwidth = 1;
		c5.anchor = GridBagConstraints.EAST;
		figuresPanel.add(bidColorConfig, c5);
		c5.insets = new Insets(5, 5, 5, 5);
		j += 1;
		GridBagConstraints c6 = new GridBagConstraints();
		c6.gridx = 0;
		c6.gridy = j;
		c6.fill = GridBagConstraints.HORIZONTAL;
		c6.weightx = 1;
		c6.gridwidth = 1;
		c6.anchor = GridBagConstraints.EAST;
		figuresPanel.add(askColorConfig, c6);
		c6.insets = new Insets(5, 5, 5, 5);

		j += 1;
		StrategyPanel soundsPanel = new StrategyPanel("Voice alerts");
		soundsPanel.setLayout(new GridBagLayout());

		JCheckBox voiceCheckbox = new JCheckBox("Enable voice alert");
		voiceCheckbox.setSelected(settings.isVoiceEnabled());
		// Unchecking also stops pending alerts for this key.
		voiceCheckbox.addActionListener((ActionEvent event) -> {
			IcebergIndicatorSettings settings1 = getSettings(alias);
			settings1.setVoiceEnabled(voiceCheckbox.isSelected());
			saveSettings(alias, settings1);
			if (!voiceCheckbox.isSelected()) {
				cancelVoiceAlerts(alias);
			}
		});

		JTextField voiceMessageField = new JTextField(settings.getVoiceMessageTemplate());

		JLabel example = new JLabel("");

		// Saves the template on every edit and previews it for a bid group of size 15, using the
		// stored size multiplier or 1.0 when none is stored.
		Runnable updateMessageExample = () -> {
			IcebergIndicatorSettings settings1 = getSettings(alias);
			String txt = voiceMessageField.getText();
			settings1.setVoiceMessageTemplate(txt);
			saveSettings(alias, settings1);
			String message = SoundAlertHandler.buildMessage(txt, alias,
					true, 15, sizeMultipliers.getOrDefault(alias, 1.0));
			example.setText("Example: " + message);
		};

		DocumentListener updateMessageExampleListener = new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent event) {
				refresh();
			}

			@Override
			public void insertUpdate(DocumentEvent event) {
				refresh();
			}

			@Override
			public void changedUpdate(DocumentEvent event) {
				refresh();
			}

			public void refresh() {
				updateMessageExample.run();
			}
		};
		voiceMessageField.getDocument().addDocumentListener(updateMessageExampleListener);
		// Runs once so the preview is filled before the first edit.
		updateMessageExample.run();

		JButton reset = new JButton("RESET");
		reset.addActionListener((ActionEvent event) -> {
			// Setting the text fires the document listener, so the extra run saves the same
			// template again.
			voiceMessageField.setText("$INSTRUMENT $SIDE ice $SIZE");
			updateMessageExample.run();
		});

		MenuButton help = new MenuButton("?", "<html>Voice message template<br>" +
				"$INSTRUMENT - instrument name<br>" +
				"$SIDE - side, bid ask or nothing if both bids and asks were aggregated<br>" +
				"$SIZE - size of iceberg group</html>");

		JButton testButton = new JButton("Test alert");
		// Synthesizes whatever preview text is shown and sends it as a one-off alert with an empty
		// status callback, outside the handler queue.
		testButton.addActionListener(event -> {
			String text = example.getText();
			byte[] wav = SoundSynthHelper.synthesize(text);
			Layer1ApiSoundAlertMessage msg = new Layer1ApiSoundAlertMessage(
					wav, "Test alert(" + text + ")", 1, null,
					(s, status) -> {},
					Layer1ApiIcebergDisplayer.class, alias);
			provider.sendUserMessage(msg);
		});

		// Sounds panel grid: checkbox at (0,0); text field (0,1), help (1,1) and reset (2,1);
		// preview at (0,2) spanning two columns, and the test button at (2,2). One constraints
		// object is reused because GridBagLayout copies it on each add.
		GridBagConstraints c70 = new GridBagConstraints();
		c70.gridx = 0;
		c70.gridy = 0;
		c70.fill = GridBagConstraints.HORIZONTAL;
		c70.weightx = 0;
		c70.gridwidth = 1;
		c70.anchor = GridBagConstraints.EAST;
		c70.insets = new Insets(5, 5, 5, 5);
		soundsPanel.add(voiceCheckbox, c70);

		c70.gridy += 1;
		c70.gridwidth = 1;
		c70.weightx = 1;
		soundsPanel.add(voiceMessageField, c70);
		c70.weightx = 0;

		c70.gridy += 1;
		c70.gridwidth = 2;
		soundsPanel.add(example, c70);

		c70.gridx += 2;
		c70.gridwidth = 1;
		soundsPanel.add(testButton, c70);

		c70.gridy -= 1;
		soundsPanel.add(reset, c70);

		c70.gridx -= 1;
		soundsPanel.add(help, c70);

		StrategyPanel filterPanel = new StrategyPanel("Voice alerts filter");
		JButton applyButton = new JButton("APPLY");
		JLabel filterLabel = new JLabel("Min iceberg size:");
		filterLabel.setToolTipText("Iceberg groups of smaller size will not generate voice alerts." +
				" Note that this is not size of individual iceberg but size of " +
				"icebergs over some time");
		// Minimum group size for voice alerts, from 1 to 5000; playAlert drops groups below it.
		JSpinner sizeFilterSpinner = new JSpinner(new SpinnerNumberModel(settings.getMinSize(),
				1,
				5000, 1));
		// A committed spinner value is saved at once and APPLY is disabled again.
		sizeFilterSpinner.addChangeListener(e -> {
			IcebergIndicatorSettings settings1 = getSettings(alias);
			settings1.setMinSize((int) sizeFilterSpinner.getModel().getValue());
			saveSettings(alias, settings1);
			applyButton.setEnabled(false);
		});
		JFormattedTextField sizeFilterSpinnerTextField =
				((JSpinner.DefaultEditor) sizeFilterSpinner.getEditor()).getTextField();
		sizeFilterSpinnerTextField.addCaretListener(new CaretListener() {

			// Removes non-breaking spaces used as grouping separators
			private String filterSpaces(String s) {
				StringBuilder sb = new StringBuilder();
				for (char c : s.toCharArray()) {
					if (c != 160) {
						sb.append(c);
					}
				}
				return sb.toString();
			}

			@Override
			public void caretUpdate(CaretEvent e) {
				// Enables APPLY only while the typed text, with grouping spaces removed, is a
				// whole number different from the saved minimum. For example, saved 100 and a
				// typed 1 000 with a non-breaking-space separator become 1000, which enables it.
				// Empty text leaves the button unchanged.
				final String currentText = filterSpaces(sizeFilterSpinnerTextField.getText());
				if (currentText.isEmpty()) {
					return;
				}
				try {
					int value = Integer.parseInt(currentText);
					boolean newText = !currentText.equals(String.valueOf(settingsOf(Layer1ApiIcebergDisplayer.this, alias).getMinSize()));
					applyButton.setEnabled(newText);
				} catch (Exception ex) {
					applyButton.setEnabled(false);
				}
			}
		});
		filterPanel.setLayout(new GridBagLayout());

		GridBagConstraints c70_1 = new GridBagConstraints();
		c70_1.gridx = 0;
		c70_1.gridy = 0;
		c70_1.fill = GridBagConstraints.HORIZONTAL;
		c70_1.weightx = 0;
		c70_1.gridwidth = 1;
		c70_1.anchor = GridBagConstraints.EAST;
		c70_1.insets = new Insets(5, 5, 5, 5);
		filterPanel.add(filterLabel, c70_1);
		c70_1.gridx += 1;
		filterPanel.add(sizeFilterSpinner, c70_1);
		c70_1.weightx = 1;
		c70_1.gridx += 1;
		filterPanel.add(sizeFilterSpinner, c70_1);
		c70_1.weightx = 0;
		c70_1.gridx += 1;
		filterPanel.add(applyButton, c70_1);

		// The basic configuration shows only the detection and color panels.
		StrategyPanel[] guiPanels = AppConfig.isBasic ?
				new StrategyPanel[] { settingsPanel, figuresPanel} :
				new StrategyPanel[] { settingsPanel, figuresPanel, soundsPanel, filterPanel };
		for (StrategyPanel strategyPanel : guiPanels) {
			strategyPanel.setEnabled(enabled);
		}
		applyButton.setEnabled(false);

		// Native mode is offered only when the settings report support for it, and the spinners
		// are synced to the saved mode.
		if (enabled) {
			nativ.setEnabled(settings.supportsNative());
			updateSpinnersAvailability.run();
		}

		return guiPanels;
	}

	/**
	 * Stops this key's handler, then sends a cancel request for sound alerts whose metadata equals
	 * the key. The request is sent from a new thread, so this method returns without waiting for
	 * it.
	 */
	private void cancelVoiceAlerts(String alias) {
		Layer1ApiSoundAlertCancelMessage.Layer1ApiSoundMessagesFilter filter = new Layer1ApiSoundAlertCancelMessage.Layer1ApiSoundMessagesFilter() {

			@Override
			public boolean shouldCancelMessage(
					Layer1ApiSoundAlertMessage message) {
				return alias.equals(message.metadata) ? true : false;
			}
		};
		synchronized (soundAlertHandlers) {
			SoundAlertHandler cancelledHandler = soundAlertHandlers.get(alias);
			if (cancelledHandler != null) {
				cancelledHandler.cancel();
			}
		}
		new Thread(() -> {
			provider.sendUserMessage(new Layer1ApiSoundAlertCancelMessage(
					Layer1ApiIcebergDisplayer.class, filter));
		}).start();
	}

	/**
	 * Collects matching trades for one key into a spoken group. Each trade adds to the size and
	 * pushes the play time 300 ms ahead, and the group plays once no trade has changed it during
	 * that wait. Static fields make all handlers share one playing slot.
	 */
	static class SoundAlertHandler {
		private final String alias;
		private final ScheduledExecutorService scheduler;
		private final Layer1ApiProvider provider;
		private final Map<String, SoundAlertHandler> handlers;
		private final Layer1ApiIcebergDisplayer displayer;
		private volatile boolean stopped;
		/**
		 * Side of the group: true or false while all trades agree, and null once both sides
		 * appear, which removes the side word from the message.
		 */
		private Boolean bidSide = null;
		private int accumulatedSize = 0;
		/**
		 * Shared by every handler and guarded by playLock. It is true from scheduling an alert
		 * until DONE arrives or nothing is pending.
		 */
		private static boolean alertPlaying = false;
		private static Object playLock = new Object();
		/**
		 * Incremented under the handlers lock on each trade. playAlert compares it to detect
		 * trades that arrived while the message was being synthesized.
		 */
		private long updateCount = 0;
		/**
		 * Time in milliseconds when this group may play, or -1 when nothing is pending.
		 */
		private long scheduledTime = -1;
		private double volumeMultiplier;

		public SoundAlertHandler(String alias, ScheduledExecutorService scheduler,
				Layer1ApiProvider provider, Map<String, SoundAlertHandler> handlers,
				Layer1ApiIcebergDisplayer displayer, double volumeMultiplier) {
			this.volumeMultiplier = volumeMultiplier;
			this.alias = alias;
			this.scheduler = scheduler;
			this.provider = provider;
			this.handlers = handlers;
			this.displayer = displayer;
		}

		public synchronized void onTrade(TradeEvent trade) {
			// A new trade clears a previous cancel.
			stopped = false;
			// Size 0 marks an empty group, so the first trade sets the side. Trades with size 0
			// never reach here because onUserMessage drops them.
			if (accumulatedSize == 0) {
				accumulatedSize = trade.size;
				bidSide = trade.isBid;
			} else {
				accumulatedSize += trade.size;
				if (bidSide != null && bidSide != trade.isBid) {
					bidSide = null;
				}
			}
			synchronized (handlers) {
				// Each trade restarts the 300 ms wait; for example, trades at 1000 and 1200 ms
				// move the play time to 1500.
				scheduledTime = System.currentTimeMillis() + 300;
				updateCount += 1;
			}
			// Starts selection unless another alert already holds the slot.
			scheduleNext(false);
		}

		public void playAlert() {
			IcebergIndicatorSettings settings = settingsOf(displayer, alias);
			// Snapshots the message and update count under the lock, synthesizes outside it, then
			// decides under the lock again.
			final long updatesAtStart;
			final String text;
			synchronized (this) {
				updatesAtStart = updateCount;
				text = buildMessage(settings.getVoiceMessageTemplate(), alias,
						bidSide, accumulatedSize, volumeMultiplier);
			}
			byte[] wav = SoundSynthHelper.synthesize(text);
			Layer1ApiSoundAlertMessage msg = new Layer1ApiSoundAlertMessage(
					wav, text, 1, null, this::onAlertStatus,
					Layer1ApiIcebergDisplayer.class, alias);
			synchronized (this) {
				// The group is too small, so it is discarded and the next pending handler gets the
				// slot.
				if (accumulatedSize < settings.getMinSize() && !stopped) {
					accumulatedSize = 0;
					bidSide = null;
					scheduledTime = -1;
					scheduleNext(true);
				} else if (updatesAtStart != updateCount || stopped) {
					scheduleNext(true);
				} else {
					// Sends the alert and empties the group; the slot stays taken until
					// onAlertStatus receives DONE.
					provider.sendUserMessage(msg);
					accumulatedSize = 0;
					bidSide = null;
					scheduledTime = -1;
				}
			}
		}

		private void onAlertStatus(String s, Layer1ApiSoundAlertMessage.SoundAlertStatus status) {
			// Only DONE frees the shared slot; other statuses leave it held.
			if (status == Layer1ApiSoundAlertMessage.SoundAlertStatus.DONE) {
				synchronized (playLock) {
					alertPlaying = false;
				}
				scheduleNext(false);
			}
		}

		// Picks the handler with the earliest pending alert and schedules it
		private void scheduleNext(boolean ignoreAlertPlaying) {
			// alertPlaying stays true while a group waits for its time, so new trades on other
			// handlers do not start a second selection.
			synchronized (playLock) {
				if (alertPlaying && !ignoreAlertPlaying) {
					return;
				}
				synchronized (handlers) {
					Optional<SoundAlertHandler> opt = handlers.values().stream()
							.filter(h -> h.scheduledTime != -1)
							.sorted((h1, h2) -> Long.compare(h1.scheduledTime, h2.scheduledTime))
							.findFirst();
					// stopped refers to this handler, not the selected one, so a stopped handler
					// running a pass releases the slot.
					if (opt.isPresent() && !stopped) {
						SoundAlertHandler selected = opt.get();
						long atTime = selected.scheduledTime;
						alertPlaying = true;
						// Within 10 ms of the play time the alert runs now. Otherwise another
						// selection pass is queued with no delay, repeating until the time is
						// reached.
						if (atTime - System.currentTimeMillis() < 10) {
							scheduler.schedule(selected::playAlert, 0, TimeUnit.MILLISECONDS);
						} else {
							scheduler.schedule(() -> selected.scheduleNext(true), 0, TimeUnit.MILLISECONDS);
						}
					} else {
						alertPlaying = false;
					}
				}
			}
		}

		public void cancel() {
			stopped = true;
		}

		/**
		 * Fills $INSTRUMENT with the name minus every '$', $SIDE with "bid", "ask" or nothing, and
		 * $SIZE with size divided by the multiplier, so 15 with 1.0 formats 15.0. Removing '$'
		 * first stops the inserted name from forming later placeholders, and quoteReplacement
		 * keeps any backslashes in it literal.
		 */
		public static String buildMessage(String template, String name, Boolean bidSide, int size, double volumeMultiplyer) {
			String side = bidSide == null ? "" : bidSide ? "bid" : "ask";
			name = name.replace("$", "");
			return template.replaceAll(Pattern.quote("$INSTRUMENT"), Matcher.quoteReplacement(name))
						   .replaceAll(Pattern.quote("$SIDE"), side)
						   .replaceAll(Pattern.quote("$SIZE"), ThreadUtils.formatNumber(size / volumeMultiplyer));
		}
	};

	/**
	 * Marks one online calculator as finished after it asks for invalidation; only this class can
	 * create one.
	 */
	public static final class CancelFlag {
		public boolean cancelled = false;

		private CancelFlag() {
		}

		public void cancel() {
			cancelled = true;
		}
	}

	/**
	 * Builds the add or remove message for the "Iceberg tree" generator, the tree name that
	 * calculateValuesInRange queries. It declares TradeEvent as the raw event and
	 * AggregatedOrdersEvent with aggregator as its aggregated form.
	 */
	private Layer1ApiUserMessageAddStrategyUpdateGenerator createGenerator(boolean addOrRemove) {
		IcebergUpdateGenerator gen = new IcebergUpdateGenerator();
		return new Layer1ApiUserMessageAddStrategyUpdateGenerator(
				Layer1ApiIcebergDisplayer.class,
				"Iceberg tree",
				addOrRemove,
				true,
				gen,
				new GeneratedEventInfo[]{
						new GeneratedEventInfo(
								TradeEvent.class,
								AggregatedOrdersEvent.class,
								aggregator)
				});
	}

	/**
	 * Does nothing before the chain is ready or when no calculator is registered under this key.
	 */
	private void invalidate(String alias) {
		if (chainReady) {
			InvalidateInterface invalidateInterface = invalidators.get(alias);
			if (invalidateInterface != null) {
				invalidateInterface.invalidate();
			}
		}
	}

	@Override
	public void acceptSettingsInterface(SettingsAccess settingsAccess) {
		this.settingsAccess = settingsAccess;
	}

	private void saveSettings(String alias, IcebergIndicatorSettings settings) {
		// Every save invalidates all indicators, not only this key's.
		settingsAccess.setSettings(alias, "Iceberg displayer", settings, settings.getClass());
		refreshAllIndicators();
	}

	private IcebergIndicatorSettings getSettings(String alias) {
		IcebergIndicatorSettings settings = settingsAccess.getSettings(alias, "Iceberg displayer", IcebergIndicatorSettings.class);
		// Applies defaults for the provider type stored under this key; a missing type passes
		// null.
		settings.enforceDefaults(providerTypes.get(alias));
		return settings;
	}

	/**
	 * Returns false for a null provider type.
	 */
	public static boolean isCryptoOrDxFeed(ProviderType type) {
		return type != null && (type.isCrypto() || type.isDxFeed());
	}

	/**
	 * Hiding also stops pending voice alerts for the key.
	 */
	public void setGlobalVisible(String alias, boolean visible) {
		IcebergIndicatorSettings settings = getSettings(alias);
		settings.setGlobalVisible(visible);
		saveSettings(alias, settings);
		if (!visible) {
			cancelVoiceAlerts(alias);
		}
	}

	@Override
	public void setColor(String indicatorAlias, String colorName, Color color) {
		IcebergIndicatorSettings settings = getSettings(indicatorAlias);
		settings.setColor(colorName, color);
		saveSettings(indicatorAlias, settings);
	}

	@Override
	public Color getColor(String alias, String colorName) {
		IcebergIndicatorSettings settings = getSettings(alias);
		Color value = settings.getColor(colorName);
		if (value == null) {
			// Any name other than "ask" falls back to the bid default.
			value = "ask".equals(colorName) ? askColor : bidColor;
		}
		return value;
	}

	@Override
	public void addColorChangeListener(ColorsChangedListener listener) {}

	/**
	 * Static accessors from here down expose instance members to the nested calculator and handler
	 * code.
	 */
	public static IcebergIndicatorSettings settingsOf(Layer1ApiIcebergDisplayer displayer, String alias) {
		return displayer.getSettings(alias);
	}

	public static Color getAskColor() {
		return askColor;
	}

	public static Color getBidColor() {
		return bidColor;
	}

	public static MarkerData.MarkerFactory getMarkerFactory(Layer1ApiIcebergDisplayer displayer) {
		return displayer.markerFactory;
	}

	public static boolean isChainReady(Layer1ApiIcebergDisplayer displayer) {
		return displayer.chainReady;
	}

	public static OnlineCalculatable.Marker createMarkerFor(Layer1ApiIcebergDisplayer displayer, String alias, double price, int size, boolean isBid) {
		return displayer.createMarker(alias, price, size, isBid);
	}

	/**
	 * Returns a raw Map type, so callers cast each value to CalculationState.
	 */
	public static Map getBidStates(Layer1ApiIcebergDisplayer displayer) {
		return displayer.bidStates;
	}

	public static Map getAskStates(Layer1ApiIcebergDisplayer displayer) {
		return displayer.askStates;
	}

	public static Layer1ApiProvider getProvider(Layer1ApiIcebergDisplayer displayer) {
		return displayer.provider;
	}

	public static void invalidateFor(Layer1ApiIcebergDisplayer displayer, String alias) {
		displayer.invalidate(alias);
	}
}

/*
 * Holds the settings shared by every CVD indicator: a name-keyed map of per-indicator settings,
 * scale and zero-line flags, the last selected indicator, an enabled flag, the price range mode
 * and colors by id. The constructor seeds the map with one "CVD" entry. The getters for the
 * use-same-scale flag and the range mode return their defaults when the stored value is null.
 * setSessionStartTime pushes a new start to each entry already in the map, so entries added after
 * a call are not updated by it.
 */
package velox.api.layer1.config.beans;

import java.awt.Color;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import velox.api.layer1.settings.StrategySettingsVersion;

/**
 * CVD indicator settings that are common for all CVD indicators.
 * 
 */
@StrategySettingsVersion(currentVersion = 3, compatibleVersions = {})
public class CvdIndicatorSettings {

	private static final boolean USE_SAME_SCALE_DEFAULT = true;
	private static final boolean HIGHLIGHT_ZERO_LINE_DEFAULT = true;
	private static final boolean IS_ENABLED_DEFAULT = true;
	
	/**
	 * Types of price range calculation mode.
	 */
	public enum PriceRangeMode {

		/**
		 * Calculate price range so that it's symmetrical relatively to 0.
		 */
		SYMMETRY,

		/**
		 * 0 value is included in the price range.
		 */
		INCLUDE_0,

		/**
		 * Fit all values even if 0 is in the middle.
		 */
		COMPACT;
	}

	private static final PriceRangeMode PRICE_RANGE_MODE_DEFAULT = PriceRangeMode.COMPACT;
	
	// LinkedHashMap keeps insertion order, so iterating the indicators yields "CVD" first and the
	// rest in the order they were put.
	private Map<String, CvdSingleIndicatorSettings> indicatorsMap = new LinkedHashMap<>();
	private Boolean isUseSameScale = USE_SAME_SCALE_DEFAULT;
	private Boolean isHighlightZeroLine = HIGHLIGHT_ZERO_LINE_DEFAULT;
	private String lastSelectedIndicator;
	private boolean isEnabled = IS_ENABLED_DEFAULT;
	private PriceRangeMode priceRangeMode = PRICE_RANGE_MODE_DEFAULT;
	private Map<String, Color> colors;
	private long sessionStartTimeNanos;

	public CvdIndicatorSettings() {
		// No session start has been set yet, so sessionStartTimeNanos is still 0 and this entry
		// starts at 0 ms until setSessionStartTime is called.
		CvdSingleIndicatorSettings settings = new CvdSingleIndicatorSettings(sessionStartTimeNanos);
		settings.setOrderSizeLower(1);
		settings.setOrderSizeUpper(100);
		settings.setOrderSizeLowerUsed(false);
		settings.setOrderSizeUpperUsed(false);
		settings.setSplitBuySell(false);
		// getResetPoints(false) returns the entry's own list rather than a copy, so this clear
		// empties the stored reset points.
		settings.getResetPoints(false).clear();
		indicatorsMap.put("CVD", settings);
	}
	
	public Map<String, CvdSingleIndicatorSettings> getIndicatorsMap() {
		return indicatorsMap;
	}

	public void setUseSameScale(Boolean isUseSameScale) {
		this.isUseSameScale = isUseSameScale;
	}
	
	// A null stored through setUseSameScale(null) reads back as the default true.
	public Boolean isUseSameScale() {
		return isUseSameScale == null ? USE_SAME_SCALE_DEFAULT : isUseSameScale;
	}

	// Has no default fallback, so it returns null after setIsHighlightZeroLine(null).
	public Boolean isHighlightZeroLine() {
		return isHighlightZeroLine;
	}

	public void setIsHighlightZeroLine(Boolean isHighlightZeroLine) {
		this.isHighlightZeroLine = isHighlightZeroLine;
	}

	public String getLastSelectedIndicator() {
		return lastSelectedIndicator;
	}

	public void setLastSelectedIndicator(String lastSelectedIndicator) {
		this.lastSelectedIndicator = lastSelectedIndicator;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	// A null mode stored through the setter reads back as COMPACT.
	public PriceRangeMode getPriceRangeMode() {
		return priceRangeMode == null ? PRICE_RANGE_MODE_DEFAULT : priceRangeMode;
	}

	public void setPriceRangeMode(PriceRangeMode priceRangeMode) {
		this.priceRangeMode = priceRangeMode;
	}

	// Each of the three color methods creates the map on first use, so a null map is never
	// dereferenced. An unknown id returns null.
	public Color getColor(String id) {
		if (colors == null) {
			colors = new HashMap<>();
		}
		return colors.get(id);
	}

	public void setColor(String id, Color color) {
		if (colors == null) {
			colors = new HashMap<>();
		}
		colors.put(id, color);
	}

	public boolean containsColor(String id) {
		if (colors == null) {
			colors = new HashMap<>();
		}
		return colors.containsKey(id);
	}

	// The value is stored in nanoseconds, and each entry converts it to milliseconds for its own
	// session start point.
	public void setSessionStartTime(long sessionStartTimeNanos) {
		this.sessionStartTimeNanos = sessionStartTimeNanos;
		for (CvdSingleIndicatorSettings item : indicatorsMap.values()) {
		    item.setSessionStartTime(sessionStartTimeNanos);
		}
	}
	
	public long getSessionStart() {
	    return sessionStartTimeNanos;
	}
}

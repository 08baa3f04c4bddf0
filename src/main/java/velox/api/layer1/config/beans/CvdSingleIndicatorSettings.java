/*
 * Stores the options of one CVD indicator: order-size bounds with a flag for each bound saying
 * whether it applies, chart-range and buy/sell split flags, a list of reset points and a separate
 * session-start reference point. The session start is kept in milliseconds, converted from the
 * nanosecond values passed to the constructor and to setSessionStartTime. The public
 * getResetPoints returns either the stored list itself or a copy with the session start appended
 * at the end. The null-aware getters return false for a null chart-range or split flag.
 */
package velox.api.layer1.config.beans;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import velox.bookmap.ReferencePoint;

/**
 * CVD indicator settings that are specific to a single CVD indicator.
 *
 */
public class CvdSingleIndicatorSettings {

	private static final int ORDER_SIZE_LOWER_DEFAULT = 1;
	private static final int ORDER_SIZE_UPPER_DEFAULT = 100;
	private static final boolean IS_ORDER_SIZE_LOWER_USED_DEFAULT = false;
	private static final boolean IS_ORDER_SIZE_UPPER_USED_DEFAULT = false;
	private static final boolean IS_CHART_RANGE_DEFAULT = false;
	private static final boolean IS_SPLIT_BUY_SELL = false;
	
	private int orderSizeLower = ORDER_SIZE_LOWER_DEFAULT;
	private int orderSizeUpper = ORDER_SIZE_UPPER_DEFAULT;
	private boolean isOrderSizeLowerUsed = IS_ORDER_SIZE_LOWER_USED_DEFAULT;
	private boolean isOrderSizeUpperUsed = IS_ORDER_SIZE_UPPER_USED_DEFAULT;
	private Boolean isChartRange = IS_CHART_RANGE_DEFAULT;
	private Boolean isSplitBuySell = IS_SPLIT_BUY_SELL;
	/**
	 * These annotations make Gson read and write the reset points and session start under the
	 * "resetPoints-v2" and "sessionStart-v2" keys instead of the field names.
	 */
	@SerializedName("resetPoints-v2")
	private ArrayList<ReferencePoint> resetPoints = new ArrayList<>();
	@SerializedName("sessionStart-v2")
	private ReferencePoint sessionStart = ReferencePoint.createSessionStartPoint();
	private boolean sessionStartTimeEnabled = true;
	
	/**
	 * Leaves sessionStart as created by its initializer, without setting a start time. Only code
	 * inside the class or reflection can call it.
	 */
	private CvdSingleIndicatorSettings() {
	}
	
	public CvdSingleIndicatorSettings(long sessionStartNanos) {
		// toMillis truncates: 1_500_900_000 ns becomes 1500 ms, so sub-millisecond parts are
		// dropped.
		sessionStart.setStartTime(TimeUnit.NANOSECONDS.toMillis(sessionStartNanos));
	}
	
	private List<ReferencePoint> getResetPoints() {
		return resetPoints;
	}
	
	/**
	 * With true, callers get a new list and can change it without touching the stored points. With
	 * false, changes to the result change this object.
	 */
	public List<ReferencePoint> getResetPoints(boolean addSessionStart) {
		if (addSessionStart) {
			// ArrayList.clone is shallow: the list is new, so adding to it leaves resetPoints
			// unchanged, but the ReferencePoint objects inside are shared.
			List<ReferencePoint> result = (List<ReferencePoint>) resetPoints.clone();
			// Recreates a null session start here, so the appended element is never null and the
			// field is repaired for later calls.
			if (sessionStart == null) {
				sessionStart = ReferencePoint.createSessionStartPoint();
			}
			// The session start is always the last element of the returned list. Example: two
			// stored points give a list of three.
			result.add(sessionStart);
			return result;
		} else {
			return getResetPoints();
		}
	}

	public int getOrderSizeLower() {
		return orderSizeLower;
	}

	public void setOrderSizeLower(int orderSizeLower) {
		this.orderSizeLower = orderSizeLower;
	}

	public int getOrderSizeUpper() {
		return orderSizeUpper;
	}

	public void setOrderSizeUpper(int orderSizeUpper) {
		this.orderSizeUpper = orderSizeUpper;
	}

	public boolean isOrderSizeLowerUsed() {
		return isOrderSizeLowerUsed;
	}

	public void setOrderSizeLowerUsed(boolean isOrderSizeLowerUsed) {
		this.isOrderSizeLowerUsed = isOrderSizeLowerUsed;
	}

	public boolean isOrderSizeUpperUsed() {
		return isOrderSizeUpperUsed;
	}

	public void setOrderSizeUpperUsed(boolean isOrderSizeUpperUsed) {
		this.isOrderSizeUpperUsed = isOrderSizeUpperUsed;
	}

	public boolean isChartRange() {
		// A null flag, stored through setChartRange(null), reads back as false.
		return isChartRange == null ? IS_CHART_RANGE_DEFAULT : isChartRange;
	}

	public void setChartRange(Boolean isChartRange) {
		this.isChartRange = isChartRange;
	}

	public boolean isSplitBuySell() {
		return isSplitBuySell == null ? IS_SPLIT_BUY_SELL : isSplitBuySell;
	}

	public void setSplitBuySell(Boolean isSplitBuySell) {
		this.isSplitBuySell = isSplitBuySell;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		// Prints only the reset points and the raw split flag, so the session start and size
		// bounds do not appear and a null flag prints as "null".
		for (ReferencePoint refP: resetPoints) {
			sb.append(" " + refP.toString());
		}

		return "[[ " + sb.toString() + ", " + this.isSplitBuySell + "]] ";
	}

	public void setSessionStartTimeEnabled(boolean isEnabled) {
	    sessionStartTimeEnabled = isEnabled;
	}
	
	public boolean isSessionStartTimeEnabled() {
	    return sessionStartTimeEnabled;
	}
	
	/**
	 * Takes nanoseconds, like the constructor. Example: 60_000_000_000 ns is stored as 60000 ms.
	 */
	public void setSessionStartTime(long sessionStartTime) {
        sessionStart.setStartTime(TimeUnit.NANOSECONDS.toMillis(sessionStartTime));
    }
}

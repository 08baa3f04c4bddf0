/*
 * Holds a reset point: a start time in epoch milliseconds, a repeat interval, and a session-start
 * flag, plus a factory for a daily session-start point.
 */
package velox.bookmap;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class ResetPoint {
	private long startTimeMs;
	/**
	 * Gson reads and writes this field under the JSON key timeItem-v1; it stays TIMEITEM_NEVER
	 * unless set.
	 */
	@SerializedName("timeItem-v1")
	private TimeItem timeItem = TimeItem.TIMEITEM_NEVER;
	private boolean sessionStart;

	public final long getStartTime() {
		return startTimeMs;
	}

	public final void setStartTime(long time) {
		this.startTimeMs = time;
	}

	public final TimeItem getTimeItem() {
		return timeItem;
	}

	public final void setTimeItem(TimeItem timeItem) {
		this.timeItem = timeItem;
	}

	public final void setSessionStart(boolean sessionStart) {
		this.sessionStart = sessionStart;
	}

	public final boolean isSessionStart() {
		return sessionStart;
	}

	@Override
	public final String toString() {
		return "Start " + new Date(startTimeMs) + " repeat " + timeItem;
	}

	public static ResetPoint createSessionStartPoint() {
		ResetPoint point = new ResetPoint();
		// DAYS.toSeconds(1) gives 86400, so this point repeats every day.
		point.setTimeItem(new TimeItem("Session start", TimeUnit.DAYS.toSeconds(1)));
		point.setSessionStart(true);
		point.setStartTime(0);
		return point;
	}
}

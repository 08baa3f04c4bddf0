/*
 * Per-alias registry for order handling: current and pending send parameters, repeat counters and
 * tracked orders, each in its own map guarded by a lock on that map. TrackedOrder holds a fixed
 * order id and alias with a mutable tag and cancel and fill flags. RepeatCounter limits how often
 * the same level may be registered in a row. No method moves entries between maps; each is put,
 * read and removed on its own.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.Map;

import velox.api.layer1.data.SimpleOrderSendParameters;

public class OrderStateStore {
	
	private Map<String, SimpleOrderSendParameters> sendParams = new HashMap<>(); // maps alias to parameters
	private Map<String, SimpleOrderSendParameters> pendingSendParams = new HashMap<>(); // alias to parameters
	private Map<String, RepeatCounter> repeatCounters = new HashMap<>(); // map alias to counter
	private Map<String, TrackedOrder> trackedOrders = new HashMap<>(); // alias -> tracked order
	
	/**
	 * Created with no tag and both flags false; only the id and alias are fixed.
	 */
	public static class TrackedOrder {
		private final int orderId;
		private final String alias;
		private String tag;
		private boolean cancelRequested;
		private boolean filled;
		
		public TrackedOrder(int orderId, String alias) {
			this.orderId = orderId;
			this.alias = alias;
			this.tag = null;
			this.cancelRequested = false;
			this.filled = false;
		}

		public int getOrderId() {
			return orderId;
		}

		public String getAlias() {
			return alias;
		}

		public String getTag() {
			return tag;
		}

		public void setTag(String tag) {
			this.tag = tag;
		}

		public boolean isCancelRequested() {
			return cancelRequested;
		}

		public void setCancelRequested(boolean cancelRequested) {
			this.cancelRequested = cancelRequested;
		}

		public boolean isFilled() {
			return filled;
		}

		public void setFilled(boolean filled) {
			this.filled = filled;
		}
	}
	
	/**
	 * Counts consecutive registerLevel calls with the same level; level and position are separate
	 * values set by the caller.
	 */
	public static class RepeatCounter {
		private final String key;
		private boolean active;
		private int repeats = 0;
		/**
		 * With -1 as the starting lastLevel, a first registerLevel(-1) counts as a repeat.
		 */
		private int lastLevel = -1;
		private int level;
		private int position;
		
		public RepeatCounter(int level, String key, boolean active) {
			this.level = level;
			this.key = key;
			this.active = active;
			this.position = -1;
		}
		
		public int getLevel() {
			return level;
		}
		
		public void setLevel(int level) {
			this.level = level;
		}

		public String getKey() {
			return key;
		}

		public void setPosition(int position) {
			this.position = position;
		}
		
		public int getPosition() {
			return this.position;
		}
		
		/**
		 * Any new level is allowed, and the same level only while repeats is below 5:
		 * registerLevel(7) sets repeats to 0, five more calls with 7 reach 5, then
		 * isRepeatAllowed(7) is false while isRepeatAllowed(8) stays true.
		 */
		public boolean isRepeatAllowed(int level) {
			if (level != lastLevel) {
				return true;
			}
			
			return repeats < 5;
		}
		
		public boolean isActive() {
			return active;
		}
		
		public void setActive(boolean active) {
			this.active = active;
		}
		
		public void registerLevel(int level) {
			// Switching level resets repeats to 0 and makes it the new lastLevel.
			if (lastLevel == level) {
				repeats += 1;
			} else {
				repeats = 0;
				lastLevel = level;
			}
		}
	}

	public OrderStateStore() {	
	}
	
public void putSendParams(String alias, SimpleOrderSendParameters sendParams) {
	synchronized (this.sendParams) {
		this.sendParams.put(alias, sendParams);
		}
	}

public SimpleOrderSendParameters getSendParams(String alias) {
	synchronized (sendParams) {
		return sendParams.get(alias);
		}
}

public void removeSendParams(String alias) {
	synchronized (sendParams) {
		sendParams.remove(alias);
		}
	}

	/**
	 * Keyed by orderAlias, while the TrackedOrder keeps the separate alias argument.
	 */
	public void putTrackedOrder(String orderAlias, int orderId, String alias) {
		synchronized (trackedOrders) {
			trackedOrders.put(orderAlias, new TrackedOrder(orderId, alias));
		}
	}

	public void removeTrackedOrder(String alias) {
		synchronized (trackedOrders) {
			trackedOrders.remove(alias);
		}
	}

	public TrackedOrder getTrackedOrder(String alias) {
		synchronized (trackedOrders) {
			// Returns null when nothing is tracked under the key.
			return trackedOrders.get(alias);
		}
	}

public void putPendingSendParams(String alias, SimpleOrderSendParameters sendParams) {
	synchronized (pendingSendParams) {
		pendingSendParams.put(alias, sendParams);
		}
}

public SimpleOrderSendParameters getPendingSendParams(String alias) {
	synchronized (pendingSendParams) {
		return pendingSendParams.get(alias);
		}
}

public void removePendingSendParams(String alias) {
	synchronized (pendingSendParams) {
		pendingSendParams.remove(alias);
		}
	}

	public RepeatCounter getRepeatCounter(String alias) {
		synchronized (repeatCounters) {
			return repeatCounters.get(alias);
		}
	}

/**
 * price becomes the counter's level, directionLabel its key and isBid its active flag, following
 * RepeatCounter's parameter order.
 */
public void putRepeatCounter(String orderAlias, int price, String directionLabel, boolean isBid) {
	synchronized (repeatCounters) {
		// Replaces any existing counter, discarding its repeat history.
		repeatCounters.put(orderAlias, new RepeatCounter(price, directionLabel, isBid));
		}
	}

public void removeRepeatCounter(String orderAlias) {
	synchronized (repeatCounters) {
		repeatCounters.remove(orderAlias);
		}
	}
}

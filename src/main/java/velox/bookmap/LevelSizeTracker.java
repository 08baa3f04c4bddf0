/*
 * Tracks price levels per side and forwards depth updates to a LevelListener, dropping or zeroing
 * those that fall outside the tracked levels. Bid levels are kept ascending and ask levels
 * descending, so first() is the lowest bid level and the highest ask level, and their pair is
 * reported through onLevelChanged whenever it changes. Prices forwarded with a positive size are
 * kept as orders so they can later be zeroed when levels move past them.
 */
package velox.bookmap;

import java.util.Collections;
import java.util.TreeSet;

public class LevelSizeTracker {
	private final LevelListener sink;
    /**
     * When true, a new level does not zero the orders lying between it and the current first
     * level.
     */
    private final boolean strictOrdering;
    /**
     * When true, a side whose levels become empty has all its orders zeroed.
     */
    private final boolean drainOnEmpty;

	public static class Limits {
		public final int low;
		public final int high;

		public Limits(int low, int high) {
			this.low = low;
			this.high = high;
		}

		@Override
		public String toString() {
			return "limits: " + low + " " + high;
		}
	}
	
	private final TreeSet<Integer> forwardLevels = new TreeSet<>();
	private final TreeSet<Integer> reverseLevels = new TreeSet<>(Collections.reverseOrder());

	private final TreeSet<Integer> forwardOrders = new TreeSet<>();
	private final TreeSet<Integer> reverseOrders = new TreeSet<>(Collections.reverseOrder());
	/**
	 * MAX_VALUE on both sides makes the first complete pair of levels always count as a change.
	 */
	private int lastBestForward = Integer.MAX_VALUE;
	private int lastBestReverse = Integer.MAX_VALUE;

    public LevelSizeTracker(LevelListener sink, boolean strictOrdering, boolean drainOnEmpty) {
        this.sink = sink;
        this.strictOrdering = strictOrdering;
        this.drainOnEmpty = drainOnEmpty;

    }

	public void updateLevel(String alias, boolean isBid, int price, int size) {
		TreeSet<Integer> levels = isBid ? forwardLevels : reverseLevels;
		TreeSet<Integer> orders = isBid ? forwardOrders : reverseOrders;

		final boolean isUpdateAccepted;
		if (size == 0) {
			if (!levels.isEmpty()) {
				int oldLimit = levels.first();
				boolean removed = levels.remove(price);
				// Removing the current first level or an unknown price updates the set but is not
				// forwarded.
				isUpdateAccepted = removed && oldLimit != price;
			} else {
				// with no known levels the removal is passed through
				isUpdateAccepted = true;
			}
		} else {
			if (!levels.isEmpty() && !strictOrdering) {
				int limit = levels.first();
				// 1 if it's bid, -1 if it's ask
				int reverseCoefficient = isBid ? 1 : -1;
				// next after price
				Integer orderPrice = price + reverseCoefficient;
				// Zeroes orders from price plus one step up to, not including, the limit. Example
				// (bid): levels {105}, orders {101, 103}, update at 100 zeroes 101, then 103 via
				// higher(), and stops at null.
				while (orderPrice != null && orderPrice * reverseCoefficient < limit * reverseCoefficient) {
					boolean removedFromDepth = orders.remove(orderPrice);
					if (removedFromDepth) {
						sink.onDepth3(alias, isBid, orderPrice, 0);
					}
					orderPrice = orders.higher(orderPrice);
				}
			}
			levels.add(price);
			isUpdateAccepted = true;
		}
		
		// The pair is reported only once both sides have at least one level.
		if (!forwardLevels.isEmpty() && !reverseLevels.isEmpty()) {
			int bestForward = forwardLevels.first();
			int bestReverse = reverseLevels.first();
			if (lastBestForward != bestForward || lastBestReverse != bestReverse) {
				lastBestForward = bestForward;
				lastBestReverse = bestReverse;
				sink.onLevelChanged(alias, bestForward, bestReverse);
			}
		}

		if (isUpdateAccepted) {
			sink.onDepth3(alias, isBid, price, size);
			if (size > 0) {
				orders.add(price);
			} else {
				orders.remove(price);
			}

			// Zeroes orders beyond the outer level: bid orders above the highest bid level, or ask
			// orders below the lowest ask level.
			int reverseCoeff = isBid ? -1 : 1;
			while (levels.size() > 0 && orders.size() > 0 &&
					reverseCoeff * levels.last() > reverseCoeff * orders.last()) {
				int orderPrice = orders.pollLast();
				sink.onDepth3(alias, isBid, orderPrice, 0);
			}
		}

		// With drainOnEmpty off, orders stay tracked after the side's last level is removed.
		if (levels.isEmpty()) {
			if (drainOnEmpty) {
				while (!orders.isEmpty()) {
					int orderPrice = orders.pollLast();
					sink.onDepth3(alias, isBid, orderPrice, 0);
				}
			}
		}
	}
}

/*
 * Records the outcome of one matching pass for one aggressor order. It keeps the total filled size
 * and price-weighted sum, the size traded per price, the ids of fully filled orders and copies of
 * resting orders left partly filled. Processors fill it during matching, and the adapter reads it
 * to publish trades and update orders.
 */
package velox.bookmap;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TradeTracker {
	private final Map<Long, Long> priceSizes = new HashMap<>();
	private final Set<Long> filledIds = new HashSet<>();
	private final Set<Order2> changedOrders = new HashSet<>();
	private long totalSize;
	/**
	 * Sum of price × size. Example: 4 at 100 plus 6 at 101 gives 1006, and getAveragePrice returns
	 * 100.6.
	 */
	private long weightedSum;
	private final Order2 aggressorOrder;

	public TradeTracker(Order2 aggressor) {
		this.aggressorOrder = aggressor;
	}
	
	void addTrade(long price, long size) {
		totalSize += size;
		weightedSum += price * size;
		// Repeated trades at one price add up under that price's key.
		priceSizes.put(price, priceSizes.getOrDefault(price, 0L) + size);
	}

	boolean isBidAggressor() {
		return aggressorOrder.isBid();
	}

	Map<Long, Long> getPriceSizes() {
		return priceSizes;
	}

	public void addFilledId(long id) {
		filledIds.add(id);
	}
	
	public void addChangedOrder(Order2 order) {
		// Stores a copy so later changes to the live book order don't alter the recorded
		// remainder.
		changedOrders.add(new Order2(order));
	}

	public Set<Order2> getChangedOrders() {
		return changedOrders;
	}

	public boolean hasTrades() {
		return !priceSizes.isEmpty();
	}

	@Override
	public String toString() {
		return "VeTrade [priceSizeMap=" + priceSizes + ", filled=" + filledIds + ", changed=" + changedOrders + ", isBidaggressor="
				+ isBidAggressor() + "]";
	}

	public Collection<Long> getTradedPrices() {
		return priceSizes.keySet();
	}

	public Set<Long> getFilledIds() {
		return filledIds;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public double getAveragePrice() {
		// With no trades this is 0.0 / 0 and returns NaN.
		return (double) weightedSum / totalSize;
	}

	public boolean isOwnOrderFilled() {
		return filledIds.contains(aggressorOrder.getId());
	}

	public Order2 getOrder() {
		return aggressorOrder;
	}
}

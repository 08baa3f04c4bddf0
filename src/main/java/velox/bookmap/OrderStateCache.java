/*
 * Caches orders per alias in two maps chosen by the isBuy flag (true picks secondaryOrders, false
 * picks primaryOrders), plus one int setting per alias. Each alias's SymbolOrders is created on
 * first access; the outer map and every SymbolOrders have separate locks, so work on different
 * aliases only contends during lookup. getPrimaryOrders and getSecondaryOrders return the maps
 * themselves, not copies.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.Map;

import velox.api.layer1.data.OrderType;

public class OrderStateCache {

	private Map<String, SymbolOrders> symbolOrders = new HashMap<>();
	private Map<String, Integer> intSettings = new HashMap<>();
	
	public void removeSymbol(String alias) {
		synchronized (symbolOrders) {
			symbolOrders.remove(alias);
		}
	}
	
	public void removeOrder(String alias, String key) {
		SymbolOrders orders = getSymbolOrders(alias);
		
		synchronized (orders) {
			// primaryOrders is tried first and secondaryOrders only if the key was absent there;
			// an unknown key changes nothing, though the alias entry is still created.
			if (orders.primaryOrders.remove(key) != null) return;
			if (orders.secondaryOrders.remove(key) != null) return;
			return;
		}
	}
	
	public CachedOrder getOrder(String alias, String key, boolean isBuy) {
		SymbolOrders orders = getSymbolOrders(alias);
		
		synchronized (orders) {
			// isBuy selects the map the same way putOrder does.
			return isBuy ? orders.secondaryOrders.get(key) : orders.primaryOrders.get(key);
		}
	}
	
	public Map<String, CachedOrder> getPrimaryOrders(String alias) {
		return getSymbolOrders(alias).primaryOrders;
	}
	
	public Map<String, CachedOrder> getSecondaryOrders(String alias) {
		return getSymbolOrders(alias).secondaryOrders;
	}
	
	/**
	 * size is stored as the CachedOrder's orderId and value as its quantity, following the
	 * constructor's parameter order.
	 */
	public void putOrder(String alias, String key, int size, int value, OrderType type, double buyPrice, double sellPrice,
	                     boolean isBuy, boolean bidFlag) {
		SymbolOrders orders = getSymbolOrders(alias);
		synchronized (orders) {
			if (isBuy) {
				// An existing order under the same key is replaced, resetting its stability count.
				orders.secondaryOrders.put(key, new CachedOrder(size, value, type, buyPrice, sellPrice, bidFlag));
			} else {
				orders.primaryOrders.put(key, new CachedOrder(size, value, type, buyPrice, sellPrice, bidFlag));
			}
		}
	}
	
	/**
	 * Getters and removeOrder also create an empty entry for an unseen alias; removeSymbol drops
	 * it.
	 */
	private SymbolOrders getSymbolOrders(String alias) {
		synchronized (symbolOrders) {
			SymbolOrders ret = symbolOrders.get(alias);
			if (ret == null) {
				ret = new SymbolOrders();
				symbolOrders.put(alias, ret);
			}
			return ret;
		}
	}
	
	public void putIntSetting(String alias, int value) {
		synchronized (intSettings) {
			intSettings.put(alias, value);
		}
	}
	
	public void removeIntSetting(String alias) {
		synchronized (intSettings) {
			intSettings.remove(alias);
		}
	}
	
	public int getIntSetting(String alias, int defaultValue) {
		synchronized (intSettings) {
			return intSettings.getOrDefault(alias, defaultValue);
		}
	}
	
	/**
	 * getPrice and getStopPrice return buyPrice and sellPrice, while update tracks how many
	 * consecutive updates repeated the same prices and side.
	 */
	public static class CachedOrder {
	    private int orderId;
		private int quantity;
		private double buyPrice;
		private double sellPrice;
		private boolean bidFlag;
		private double lastBuyPrice = Double.NaN;
		private double lastSellPrice = Double.NaN;
		private boolean lastBidFlag = false;
		private int stableCount;
		private final OrderType type;
		
		public CachedOrder(int orderId, int quantity, OrderType type, double buyPrice, double sellPrice, boolean bidFlag) {
		    this.orderId = orderId;
			this.quantity = quantity;
			this.type = type;
			this.buyPrice = buyPrice;
			this.sellPrice = sellPrice;
			this.bidFlag = bidFlag;
			this.stableCount = 0;
		}

		public int getOrderId() { return orderId; }

		public int getQuantity() {
			return quantity;
		}

		public double getPrice() {
			return buyPrice;
		}

		public double getStopPrice() {
			return sellPrice;
		}

		public boolean isBuy() {
			return bidFlag;
		}

		public OrderType getType() {
			return type;
		}

        public void update(double buyPrice, double sellPrice, boolean isBid, boolean hypothesisAllowed) {
            this.buyPrice = buyPrice;
            this.sellPrice = sellPrice;
            this.bidFlag = isBid;

            // When hypothesisAllowed is true, matching prices (within 1e-5) and side add one and
            // any change resets to 0. The first such update always resets, since the last prices
            // start as NaN. The last values are recorded either way.
            if (hypothesisAllowed) {
                if (!pricesEqual(buyPrice, lastBuyPrice) || !pricesEqual(sellPrice, lastSellPrice) || isBid != lastBidFlag) {
                    stableCount = 0;
                } else {
                    stableCount += 1;
                }
            }

            lastBuyPrice = buyPrice;
            lastSellPrice = sellPrice;
        lastBidFlag = isBid;
		}
		
		/**
		 * After six identical updates, the first resetting to 0 and the next five counting up to
		 * 5, retries stop.
		 */
		public boolean isRetryAllowed() {
		    return stableCount < 5;
		}
	}
	
	static class SymbolOrders {
		Map<String, CachedOrder> primaryOrders = new HashMap<>();
		Map<String, CachedOrder> secondaryOrders = new HashMap<>();
	}

	/**
	 * NaN never compares equal here, even to another NaN.
	 */
	private static boolean pricesEqual(double left, double right) {
		if (Double.isNaN(left) || Double.isNaN(right)) {
			return false;
		}
		return Math.abs(left - right) < 1e-5;
	}

}

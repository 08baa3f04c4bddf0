/*
 * Keeps an integer-tick order book in two layers: raw volumes for each price fed in, and a
 * published view whose size changes go to a DepthListener. Updates are stored raw and published
 * only behind the current best, while setLevel moves the best bid or ask and reconciles both
 * layers. When ThreadUtils.isGold accepts the pair, updates pass through a DepthTracker that calls
 * back into update.
 */
package velox.bookmap;

import java.util.Collections;
import java.util.TreeMap;

import velox.api.layer1.common.Log;

public class DepthBook2 {

	private final DepthListener listener;
	/**
	 * Bid maps sort descending and ask maps ascending, so firstKey is always the best price on
	 * each side.
	 */
	private final TreeMap<Integer, Integer> bidVolumes = new TreeMap<>(Collections.reverseOrder());
	private final TreeMap<Integer, Integer> askVolumes = new TreeMap<>();
	private final TreeMap<Integer, Integer> bidPrices = new TreeMap<>(Collections.reverseOrder());
	private final TreeMap<Integer, Integer> askPrices = new TreeMap<>();

	private int bestBid = Integer.MAX_VALUE;
	private int bestAsk = Integer.MIN_VALUE;

	/**
	 * Non-null when the data patch for gold is active; updates then pass through it.
	 */
	private final DepthTracker patch;

	public interface DepthListener {
		void onDepth(boolean isBid, int price, int size);
	}

	public DepthBook2(String symbol, String exchange, DepthListener l) {
		this.listener = l;
		if (ThreadUtils.isGold(exchange, symbol)) {
			patch = new DepthTracker(10, (isBid, price, size) -> update(isBid, price, size));
			Log.warn(symbol + " - activating data patch for gold");
		} else
			patch = null;
	}

	/**
	 * Updates depth book's data.
	 */
	private synchronized void update(boolean isBid, int price, int size) {
		putLevel(isBid ? bidVolumes : askVolumes, price, size);
		// Only prices strictly behind the best are published here; with the initial extreme bests
		// every price qualifies.
		if ((isBid ? price < bestBid : price > bestAsk))
			applyLevel(isBid, price, size);
	}

	public final void onUpdate(boolean isBid, int price, int size) {
		if (patch != null)
			patch.update(isBid, price, size);
		else
			update(isBid, price, size);
	}

	/**
	 * Sets the best bid or ask level, clearing the levels beyond it.
	 */
	public synchronized final void setLevel(boolean isBid, int price, int size) {

		// Example, bestBid 100: setLevel(true, 98, 5) withdraws published 100 and 99, drops their
		// raw volumes and publishes 98; from 98, setLevel(true, 101, 3) republishes raw volumes at
		// 98 to 100 first. Loops step one tick at a time.
		if (isBid) {
			while (bidPrices.isEmpty() == false && bidPrices.firstKey() > price)
				applyLevel(true, bidPrices.firstKey(), 0);
			for (int i = bestBid; i < price; i++) {
				applyLevel(true, i, bidVolumes.getOrDefault(i, 0));
			}
			if (bestBid != Integer.MAX_VALUE)
				for (int i = bestBid; i > price; i--)
					bidVolumes.remove(i);

		} else {

			while (askPrices.isEmpty() == false && askPrices.firstKey() < price)
				applyLevel(false, askPrices.firstKey(), 0);
			for (int i = bestAsk; i > price; i--) {
				applyLevel(false, i, askVolumes.getOrDefault(i, 0));
			}
			if (bestAsk != Integer.MIN_VALUE)
				for (int i = bestAsk; i < price; i++)
					askVolumes.remove(i);
		}
		applyLevel(isBid, price, size);
		if (isBid)
			bestBid = price;
		else
			bestAsk = price;
	}

	private void applyLevel(boolean isBid, int price, int size) {
		TreeMap<Integer, Integer> m = isBid ? bidPrices : askPrices;
		// Notifies only when the published size changes; size 0 removes the level. The listener
		// runs while this book's lock is held.
		if ((int) m.getOrDefault(price, 0) != size && putLevel(m, price, size))
			listener.onDepth(isBid, price, size);
	}

	private static boolean putLevel(TreeMap<Integer, Integer> m, int price, int size) {

		if (size <= 0) {
			assert size == 0;
			if (m.remove(price) != null)
				return true;
			else
				return false;
		} else if (Integer.valueOf(size) != (Integer) m.put(price, size))
			return true;
		else
			return false;
	}

	private boolean lastWasBid;

	/**
	 * Picks the side nearer the trade price, an empty side counting as 0: bid 100, ask 102, price
	 * 102 gives true; price 101 ties and repeats the last answer, initially false.
	 */
	public synchronized final boolean isBidAggressor(double price) {
		double bid = bidPrices.size() > 0 ? bidPrices.firstKey() : 0;
		double ask = askPrices.size() > 0 ? askPrices.firstKey() : 0;

		double dB = Math.abs(price - bid);
		double dA = Math.abs(price - ask);
		boolean isBidAggressor = dB > dA;
		if (dB == dA)
			isBidAggressor = lastWasBid;
		lastWasBid = isBidAggressor;
		return isBidAggressor;
	}
}

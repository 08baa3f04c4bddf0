/*
 * Keeps a depth book with one best edge per side and reports each change to the book to a
 * DepthListener. Updates from setLevel are always buffered, but they reach the book only beyond
 * the edge: below it for bids and above it for asks. setBest moves the edge and replays buffered
 * levels. When ThreadUtils.isGold holds, setLevel goes through a DepthTracker whose callback calls
 * updateLevel.
 */
package velox.bookmap;

import java.util.Collections;
import java.util.TreeMap;

import velox.api.layer1.common.Log;

public class DepthTracker2 {
	
	public interface DepthListener {
		void onDepth(boolean isBid, int price, int size);
	}
	
	private final DepthListener listener;
	
	private final String symbol;
	private final String currency;
	
	private final TreeMap<Integer, Integer> bidBuffer = new TreeMap<>(Collections.reverseOrder());
	private final TreeMap<Integer, Integer> askBuffer = new TreeMap<>();

	private final TreeMap<Integer, Integer> bids = new TreeMap<>(Collections.reverseOrder());
	private final TreeMap<Integer, Integer> asks = new TreeMap<>();
	
	private int bidEdge = Integer.MAX_VALUE;
	private int askEdge = Integer.MIN_VALUE;
	private final DepthTracker patch;
	private boolean lastSideBid;
	
	public DepthTracker2(String symbol, String currency, DepthListener listener) {
		this.symbol = symbol;
		this.currency = currency;
		this.listener = listener;
		if (ThreadUtils.isGold(currency, symbol)) {
			this.patch = new DepthTracker(10, (isBid, price, size) -> updateLevel(isBid, price, size));
			Log.warn(symbol + " - activating data patch for gold");
		} else {
			this.patch = null;
		}
	}

	private synchronized void updateLevel(boolean isBid, int price, int size) {
		putLevel(isBid ? bidBuffer : askBuffer, price, size);
		// Before any setBest the edges sit at MAX_VALUE and MIN_VALUE, so every level except one
		// at an extreme price is applied at once.
		if (isBid ? price < bidEdge : price > askEdge) {
			applyLevel(isBid, price, size);
		}
	}

	public void setLevel(boolean isBid, int price, int size) {
		if (patch != null) {
			patch.update(isBid, price, size);
		} else {
			updateLevel(isBid, price, size);
		}
	}
	
	// Moves the best edge of one side: clears book levels beyond it and replays buffered levels up to it
	public synchronized void setBest(boolean isBid, int price, int size) {
		if (isBid) {
			// Example with edge 103 and new best 100: book bids 103 to 101 are zeroed here, buffer
			// entries 103 to 101 are dropped below, then 100 is applied. With edge 100 and new
			// best 103, the buffered sizes of 100 to 102 are replayed instead.
			while (!bids.isEmpty() && bids.firstKey() > price) {
				applyLevel(true, bids.firstKey(), 0);
			}
			for (int i = bidEdge; i < price; i++) {
				applyLevel(true, i, bidBuffer.getOrDefault(i, 0).intValue());
			}
			// This guard keeps the removal loop from counting down from MAX_VALUE while no edge
			// has been set yet.
			if (bidEdge != Integer.MAX_VALUE) {
				for (int i = bidEdge; i > price; i--) {
					bidBuffer.remove(i);
				}
			}
		} else {
			while (!asks.isEmpty() && asks.firstKey() < price) {
				applyLevel(false, asks.firstKey(), 0);
			}
			for (int i = askEdge; i > price; i--) {
				applyLevel(false, i, askBuffer.getOrDefault(i, 0).intValue());
			}
			if (askEdge != Integer.MIN_VALUE) {
				for (int i = askEdge; i < price; i++) {
					askBuffer.remove(i);
				}
			}
		}
		applyLevel(isBid, price, size);
		if (isBid) bidEdge = price;
		else askEdge = price;
	}
	
	private void applyLevel(boolean isBid, int price, int size) {
		TreeMap<Integer, Integer> levels = isBid ? bids : asks;
		int oldvalue = levels.getOrDefault(price,0);
		if (oldvalue != size) {
			// The listener hears only about levels whose stored size changed; a zero size removes
			// the level.
			if (putLevel(levels, price, size)) {
				listener.onDepth(isBid, price, size);
			}
		}
	}
	
	private boolean putLevel(TreeMap<Integer, Integer> levels, int price, int size) {
		if (size <= 0) {
			assert size == 0;
			return levels.remove(price) != null;
		} else {
			return Integer.valueOf(size) != levels.put(price, size);
		}
	}
	
	/**
	 * Returns true when the price is nearer the best ask than the best bid, and an empty side
	 * counts as price 0. With bid 100 and ask 102, price 102 gives true, while 101 is a tie and
	 * repeats the previous answer, which starts as false.
	 */
	public synchronized boolean isBidAggressor(double price) {
		double bestBid = bids.size() > 0 ? bids.firstKey() : 0;
		double bestAsk = asks.size() > 0 ? asks.firstKey() : 0;
		double bidDist = Math.abs(price - bestBid);
		double askDist = Math.abs(price - bestAsk);
		boolean result = bidDist > askDist;
		if (bidDist == askDist) {
			result = lastSideBid;
		}
		lastSideBid = result;
        return result;			
	}

}

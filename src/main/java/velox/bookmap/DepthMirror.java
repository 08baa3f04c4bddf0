/*
 * Keeps its own sorted copy of bid and ask volumes per price, where size 0 deletes the level, and
 * forwards every update unchanged to the wrapped DepthBook2 through onUpdate.
 */
package velox.bookmap;

import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

public final class DepthMirror{
	private final DepthBook2 book;
	private final SortedMap<Integer, Integer> bidVolumes = new TreeMap<>(Collections.reverseOrder());
	private final SortedMap<Integer, Integer> askVolumes = new TreeMap<>();

	public DepthMirror(DepthBook2 book) {
		super();
		this.book = book;
	}

	private int bestBid = 0;
	private int bestAsk = 0;

	public final void update(boolean isBid, int price, int size) {
		SortedMap<Integer, Integer> m = isBid ? bidVolumes : askVolumes;
		if (size != 0)
			m.put(price, size);
		else
			m.remove(price);

		if (size != 0)
			m.firstKey();

		book.onUpdate(isBid, price, size);
	}
}

package velox.bookmap;

import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Keeps the levels of both sides and, when a new best level reaches an active anchor, removes that anchor
 * from the book before forwarding the update.
 */
public class DepthPatchFilter {

	private final DepthTracker2 book;
	
	private final SortedMap<Integer, Integer> bidLevels = new TreeMap<>(Collections.reverseOrder());
	private final SortedMap<Integer, Integer> askLevels = new TreeMap<>();
	private int bidAnchor;
	private int bidAnchorActive = 0;
	private int askAnchor;
	private int askAnchorActive = 0;
	

	public DepthPatchFilter(DepthTracker2 book) {
		this.book = book;
	}

	public void onLevelUpdate(boolean isBid, int price, int size) {
		SortedMap<Integer, Integer> levels = isBid ? bidLevels : askLevels;
		if (size != 0) {
			levels.put(price, size);
		} else {
			levels.remove(price);
		}

		// if the update is the new best, clear anchors it has reached
		if (size != 0 && price == levels.firstKey()) {
			if (isBid) {
				if (bidAnchorActive != 0 && price >= bidAnchor) {
					// When the new best sits exactly on the anchor, the setLevel call below
					// overwrites that level, so it is not cleared first.
					if (bidAnchor != price) {
						book.setLevel(true, bidAnchor, 0);
					}
					bidAnchorActive = 0;
				}
				// A bid at or above the ask anchor crosses it, so that anchor is removed outright.
				if (askAnchorActive != 0 && price >= askAnchor) {
					book.setLevel(false, askAnchor, 0);
					askAnchorActive = 0;
				}
			} else {
				if (askAnchorActive != 0 && price <= askAnchor) {
					if (askAnchor != price) {
						book.setLevel(false, askAnchor, 0);
					}
					askAnchorActive = 0;
				}
				if (bidAnchorActive != 0 && price <= bidAnchor) {
					book.setLevel(true, bidAnchor, 0);
					bidAnchorActive = 0;
				}
			}
		}

		// This is always forwarded last, after any anchors have been cleared.
		book.setLevel(isBid, price, size);
	}
}

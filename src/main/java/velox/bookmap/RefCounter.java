package velox.bookmap;

import java.util.HashMap;

/**
 * A key stays in counts only while its count is at least 1; a count reaching zero removes it.
 */
public final class RefCounter<K> {

	public final HashMap<K, Integer> counts;

	private int total = 0;

	public RefCounter() {
		counts = new HashMap<>();
	}

	/**
	 * @param key key to add
	 * @return new number of references
	 */
	public final synchronized int increment(K key) {
		Integer old = counts.get(key);
		Integer result = old == null ? 1 : old + 1;
		counts.put(key, result);
		total++;
		return result;
	}

	/**
	 * @param key key whose reference count to be decreased by 1
	 * @return new number of references, or -1 if the key was absent
	 */
	public final synchronized int decrement(K key) {
		Integer old = counts.get(key);
		// -1 marks an absent key, and total is then left unchanged.
		Integer result = -1;
		if (old != null) {
			result = old - 1;
			if (result == 0) {
				counts.remove(key);
			} else {
				counts.put(key, result);
			}
			total--;
		}
		return result;
	}

	/**
	 * Removes the key together with all of its references.
	 *
	 * @param key key to remove
	 */
	public final synchronized void removeAll(K key) {
		// Drops the key's whole count from total at once, e.g. a count of 3 lowers total by 3.
		Integer removed = counts.remove(key);
		if (removed != null) {
			total -= removed;
		}
	}

	/**
	 * @param key key to check reference count for
	 * @return number of references
	 */
	private synchronized int getCount(K key) {
		Integer result = counts.get(key);
		return result == null ? 0 : result;
	}

	public final synchronized boolean contains(K key) {
		return getCount(key) > 0;
	}

	public final synchronized void clear() {
		counts.clear();
	}

	@Override
	public final boolean equals(Object other) {
		if (!(other instanceof RefCounter<?>)) {
			return false;
		}
		return counts.equals(((RefCounter<?>) other).counts);
	}

	@Override
	public final int hashCode() {
		return counts.hashCode();
	}

	@Override
	public final String toString() {
		return counts.toString();
	}
}

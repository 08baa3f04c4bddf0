/*
 * Keeps a per-key count of outstanding references plus a running total across keys, with every
 * mutator synchronized on the instance. A key stays in the map only while its count is positive:
 * increment inserts it at 1, decrement removes it on reaching zero, and removeAll drops it
 * whatever its count and subtracts that count from the total.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.Set;

public class ReferenceCounter<K> {
    private final HashMap<K, Integer> counts;
    private int total = 0;

    public ReferenceCounter() {
        counts = new HashMap<>();
    }

    public synchronized int increment(K key) {
        Integer currentCount = counts.get(key);
        Integer newCount;
        if (currentCount == null) {
            newCount = 1;
        } else {
            newCount = currentCount + 1;
        }
        counts.put(key, newCount);
        total++;
        return newCount;
    }

    // Returns the new count, or -1 if the key was not present
    public synchronized int decrement(K key) {
        Integer currentCount = counts.get(key);
        Integer newCount;
        if (currentCount != null) {
            newCount = currentCount - 1;
            // Removing the key at zero keeps contains and keys in line with getCount; e.g. from 2,
            // a decrement gives 1 and the key stays, and a second decrement gives 0 and removes
            // it.
            if (newCount == 0) {
                counts.remove(key);
            } else {
                counts.put(key, newCount);
            }
            total--;
        } else {
            newCount = -1;
        }
        return newCount;
    }

    public synchronized void removeAll(K key) {
        Integer currentCount = counts.remove(key);
        if (currentCount != null) {
            total -= currentCount;
        }
    }

    public synchronized int getCount(K key) {
        Integer count = counts.get(key);
        return count == null ? 0 : count;
    }

    public synchronized boolean contains(K key) {
        return getCount(key) > 0;
    }

    public synchronized void clear() {
        counts.clear();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ReferenceCounter)) return false;
        // Equality and hashing look only at the per-key counts, not at the total.
        return counts.equals(((ReferenceCounter) o).counts);
    }

    @Override
    public int hashCode() {
        return counts.hashCode();
    }

    @Override
    public String toString() {
        return counts.toString();
    }

    public Set<K> keys() {
        // Returns the map's key set view itself, so later changes to the counter show through it.
        return counts.keySet();
    }
}

/*
 * Immutable holder pairing two values of independent types, set at construction.
 */
package velox.bookmap;

public class Pair2<T, M> {
    public final T first;
    public final M second;

    public Pair2(T first, M second) {
        this.first = first;
        this.second = second;
    }
}

/*
 * Declares lookup by time returning an A key, plus replace and set operations.
 */
package velox.bookmap;

public interface TimeSeriesStore<V, A> {

    A valueAt(long time);

    void replaceValue(A oldValue, A newValue);

    void setValue(A key, V value);

}

/*
 * Declares lookup of an A by time, combining two A values, and applying a V to an A.
 */
package velox.bookmap;

public interface SeriesAccessor<V, A> {

    public A valueAt(long time);

    public void mergeValues(A newValue, A oldValue);

    public void applyValue(A value, V newValue);

}

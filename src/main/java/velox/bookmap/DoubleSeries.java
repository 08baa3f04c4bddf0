/*
 * Holds a list of values together with a separate count, both public and mutable.
 */
package velox.bookmap;

import java.util.List;

public class DoubleSeries {
    public List<Double> values;
    public int count;

    public DoubleSeries(List<Double> values, int count) {
        this.values = values;
        this.count = count;
    }

}

/*
 * Holds a list of values and returns that same list from getValues, as the IndicatorFullValues
 * view of those values.
 */
package velox.bookmap;

import java.util.List;

import velox.api.layer1.layers.Layer1ApiCvdIndicator$2;
import velox.api.layer1.layers.strategies.interfaces.IndicatorFullValues;

public final class CvdIndicatorFullValues implements IndicatorFullValues {

    private List<?> values;

    public CvdIndicatorFullValues(Layer1ApiCvdIndicator$2 outer, List<?> values) {
        this.values = values;
    }

    @Override
    public List<? extends Object> getValues() {
        return values;
    }
}

/*
 * Adapts a plain List to IndicatorFullValues by returning the very list reference passed to the
 * constructor, so later changes to that list show through.
 */
package velox.bookmap;

import java.util.List;

import velox.api.layer1.layers.absorption.Layer1ApiAbsorptionIndicator$4;
import velox.api.layer1.layers.strategies.interfaces.IndicatorFullValues;

public final class ListIndicatorFullValues implements IndicatorFullValues {
    private List values;

    public ListIndicatorFullValues(Layer1ApiAbsorptionIndicator$4 indicator, List list) {
        this.values = list;
    }

    @Override
    public final List<? extends Object> getValues() {
        return values;
    }

}

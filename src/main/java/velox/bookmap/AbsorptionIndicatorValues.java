/*
 * Holds a list handed in by its owner and returns that same list from getValues(), the one
 * IndicatorFullValues method implemented here.
 */
package velox.bookmap;

import java.util.List;

import velox.api.layer1.layers.absorption.Layer1ApiAbsorptionIndicator$4;
import velox.api.layer1.layers.strategies.interfaces.IndicatorFullValues;

public class AbsorptionIndicatorValues implements IndicatorFullValues {
    final List values;
    final Layer1ApiAbsorptionIndicator$4 owner;

    public AbsorptionIndicatorValues(Layer1ApiAbsorptionIndicator$4 owner, List values) {
        this.owner = owner;
        this.values = values;
    }

    @Override
    public List<? extends Object> getValues() {
        return values;
    }
}

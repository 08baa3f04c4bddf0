/*
 * Holds a list of indicator values together with the object that created it, and returns that same
 * list, as given, through the IndicatorFullValues interface.
 */
package velox.bookmap;

import java.util.List;

import velox.api.layer1.layers.Layer1ApiCvdIndicator$2;
import velox.api.layer1.layers.strategies.interfaces.IndicatorFullValues;

public class CvdFullValues implements velox.api.layer1.layers.strategies.interfaces.IndicatorFullValues {

	final List values;
	final Layer1ApiCvdIndicator$2 owner;

	public CvdFullValues(Layer1ApiCvdIndicator$2 owner, List<?> values) {
		this.owner = owner;
		this.values = values;
	}

	@Override
	public List<?> getValues() {
		return values;
	}

}

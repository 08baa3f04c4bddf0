package velox.bookmap;

import java.util.List;

/** Helpers on the value lists of the add-ons' price series. */
public final class ValueLists {

    private ValueLists() {
    }

    /** The last value of the list. */
    public static double lastValue(List<Double> values) {
        return values.get(values.size() - 1);
    }
}

/*
 * Builds the call remappers a plugin needs: one per version step from its API version up to, but
 * excluding, the highest version.
 */
package velox.bookmap;

import java.util.ArrayList;

import velox.api.layer1.annotations.Layer1ApiVersionValue;

public class CompatRemapperFactory {
    public static InvocationRemapper create(Layer1ApiVersionValue version) {
        InvocationRemapper result;

        switch (version) {
            // Only version 0 has real rewrites; every other step gets a remapper that changes
            // nothing.
            case VERSION0: result = new LegacyV0Remapper(); break;
            default: result = new NoOpRemapper(); break;
        }

        return result;
    }

    public static ArrayList<InvocationRemapper> createRemappers(Layer1ApiVersionValue version) {
        int currentNumericValue = version.getNumericValue();
        int highestNumericValue = Layer1ApiVersionValue.getHighestVersion().getNumericValue();

        ArrayList<InvocationRemapper> result = new ArrayList<>(highestNumericValue - currentNumericValue);
        // A plugin already at the highest version gets an empty list, so its calls are never
        // rewritten.
        for (int i = currentNumericValue; i < highestNumericValue; i++) {
            result.add(CompatRemapperFactory.create(Layer1ApiVersionValue.valueOf(i)));
        }

        return result;
    }
}

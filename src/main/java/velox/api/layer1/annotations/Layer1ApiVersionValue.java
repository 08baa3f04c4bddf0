package velox.api.layer1.annotations;

import velox.api.layer1.activation.Layer1ApiPublic;

/**
 * API versions an add-on can be written for (see {@link Layer1ApiVersion}); classes of older versions are
 * replaced from velox.compat.classreplace.v&lt;n&gt;.
 */
@Layer1ApiPublic
public enum Layer1ApiVersionValue {
    VERSION0(0),
    VERSION1(1),
    VERSION2(2);

    private final int numericValue;

    Layer1ApiVersionValue(int numericValue) {
        this.numericValue = numericValue;
    }

    public int getNumericValue() {
        return numericValue;
    }

    public static Layer1ApiVersionValue getHighestVersion() {
        return VERSION2;
    }

    public static Layer1ApiVersionValue valueOf(int numericValue) {
        for (Layer1ApiVersionValue version : values()) {
            if (version.numericValue == numericValue) {
                return version;
            }
        }
        throw new IllegalArgumentException("Unknown API version " + numericValue);
    }
}

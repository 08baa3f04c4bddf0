/*
 * Reads a class's Layer1ApiVersion annotation, treating an unannotated class as version 0; the
 * instance overload uses the object's runtime class.
 */
package velox.bookmap;

import velox.api.layer1.annotations.Layer1ApiVersion;
import velox.api.layer1.annotations.Layer1ApiVersionValue;

public class VersionUtils {

    public static Layer1ApiVersionValue getApiVersion(Object instance) {
        // A null instance throws NullPointerException here.
        return getApiVersion(instance.getClass());
    }

    public static Layer1ApiVersionValue getApiVersion(Class<?> clazz) {
        Layer1ApiVersion annotation = clazz.getAnnotation(Layer1ApiVersion.class);
        Layer1ApiVersionValue apiVersion;

        if (annotation == null) {
            apiVersion = Layer1ApiVersionValue.VERSION0;
        } else {
            apiVersion = annotation.value();
        }

        return apiVersion;
    }

}

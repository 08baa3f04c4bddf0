package velox.api.layer1.layers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import velox.api.layer1.Layer1ApiProvider;

/**
 * A layer that can tell which provider below it actually answers getCurrentTime().
 */
public interface Layer1ApiTimeSource {

    /**
     * Marks a getCurrentTime() that only passes the time of the provider below through,
     * so the time source is looked up further down.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface a {
    }

    Layer1ApiProvider getTimeSource();

    static Layer1ApiProvider getTimeSource(Layer1ApiProvider provider) {
        if (provider instanceof Layer1ApiTimeSource) {
            try {
                if (provider.getClass().getMethod("getCurrentTime").isAnnotationPresent(a.class)) {
                    return ((Layer1ApiTimeSource) provider).getTimeSource();
                }
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException(e);
            }
        }
        return provider;
    }
}

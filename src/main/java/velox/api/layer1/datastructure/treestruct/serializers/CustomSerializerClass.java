package velox.api.layer1.datastructure.treestruct.serializers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the serializer class of an event class. Callers set it as {@code a} (most) or {@code value} (DepthEvent).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CustomSerializerClass {
    Class<?> a() default Void.class;

    Class<?> value() default Void.class;
}

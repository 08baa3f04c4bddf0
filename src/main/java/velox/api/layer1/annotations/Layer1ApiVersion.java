/*
 * Annotation kept at runtime and allowed only on types; it carries one required
 * Layer1ApiVersionValue that reflection can read.
 */
package velox.api.layer1.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Layer1ApiVersion {
    public Layer1ApiVersionValue value();
}

/*
 * Annotation kept at runtime with one required string value, which reflection can read from the
 * annotated element.
 */
package velox.api.layer1.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
@Retention(RetentionPolicy.RUNTIME)
public @interface Layer1StrategyName {
    String value();
}

package velox.api.layer1.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import velox.api.layer1.activation.Layer1ApiPublic;

/**
 * Do not activate automatically. User will have to click on it to activate.
 */
@Layer1ApiPublic
@Retention(RetentionPolicy.RUNTIME)
public @interface Layer1ApiDisableOnLoad {
}

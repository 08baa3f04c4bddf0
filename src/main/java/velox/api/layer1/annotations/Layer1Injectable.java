package velox.api.layer1.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import velox.api.layer1.activation.Layer1ApiPublic;

/**
 * INJECTABLES
 * You can obtain a list of INJECTABLES of each type and use them any way you wish.
 */
@Layer1ApiPublic
@Retention(RetentionPolicy.RUNTIME)
public @interface Layer1Injectable {
}

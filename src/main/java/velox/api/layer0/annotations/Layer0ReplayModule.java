package velox.api.layer0.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import velox.api.layer1.activation.Layer1ApiPublic;

/**
 * Use only in adapters of replay data
 */
@Retention(RetentionPolicy.RUNTIME)
@Layer1ApiPublic
public @interface Layer0ReplayModule {

}

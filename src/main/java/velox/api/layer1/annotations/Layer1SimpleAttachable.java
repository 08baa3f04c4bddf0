package velox.api.layer1.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import velox.api.layer1.activation.Layer1ApiPublic;

/** same contract as ATTACHABLE but simplified  */
@Layer1ApiPublic
@Retention(RetentionPolicy.RUNTIME)
public @interface Layer1SimpleAttachable {
}

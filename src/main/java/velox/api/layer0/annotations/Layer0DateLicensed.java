package velox.api.layer0.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import velox.api.layer1.activation.Layer1ApiPublic;

/**
 * Use for specifying date for which specified strategy is licensed.
 * If absent, strategy will be licensed undefined period of time (license defines when it appears to be available)
 */
@Retention(RetentionPolicy.RUNTIME)
@Layer1ApiPublic
public @interface Layer0DateLicensed {
    /**
     * In UTC timezone, formatted as yyyyMMdd
     */
    String value();
}

package velox.api.layer1.settings;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import velox.api.layer1.activation.Layer1ApiPublic;

/** Version of a settings class and the older versions its stored settings may come from. */
@Layer1ApiPublic
@Retention(RetentionPolicy.RUNTIME)
public @interface StrategySettingsVersion {
    int currentVersion();

    int[] compatibleVersions();
}

package velox.api.layer1.settings;

import velox.api.layer1.activation.Layer1ApiPublic;
import velox.api.layer1.messages.indicators.SettingsAccess;

/** Implemented by modules that keep settings; the host passes the settings store before any other call. */
@Layer1ApiPublic
public interface Layer1ConfigSettingsInterface {
    void acceptSettingsInterface(SettingsAccess settingsAccess);
}

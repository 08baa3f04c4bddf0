package velox.api.layer1.messages.indicators;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
public interface SettingsAccess {
    /** alias may be null for settings shared by all instruments */
    <T> T getSettings(String alias, String settingsName, Class<T> settingsClass);

    void setSettings(String alias, String settingsName, Object settings, Class<?> settingsClass);
}

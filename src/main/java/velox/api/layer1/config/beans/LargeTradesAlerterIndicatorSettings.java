/*
 * Holds the large-trade alert settings: an enabled flag that defaults to off, a minimum trade size
 * that defaults to 1, and a voice message template. The template uses three placeholder tokens,
 * and by default they join to "Trade $INSTRUMENT $SIDE $SIZE". The setters store their values
 * without any checks, so a null template or a size below 1 is kept as given.
 */
package velox.api.layer1.config.beans;

import velox.api.layer1.settings.StrategySettingsVersion;

@StrategySettingsVersion(currentVersion = 2, compatibleVersions = {})
public class LargeTradesAlerterIndicatorSettings {

    public static final String VOICE_TEMPLATE_INSTRUMENT = "$INSTRUMENT";
    public static final String VOICE_TEMPLATE_SIDE = "$SIDE";
    public static final String VOICE_TEMPLATE_SIZE = "$SIZE";

    private static final boolean DEFAULT_ENABLED = false;
    private static final int DEFAULT_MIN_SIZE = 1;

    public static final String DEFAULT_VOICE_MESSAGE_TEMPLATE = "Trade " + VOICE_TEMPLATE_INSTRUMENT + " "
            + VOICE_TEMPLATE_SIDE + " " + VOICE_TEMPLATE_SIZE;

    private boolean enabled = DEFAULT_ENABLED;
    private int minSize = DEFAULT_MIN_SIZE;
    private String voiceMessageTemplate = DEFAULT_VOICE_MESSAGE_TEMPLATE;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getMinSize() {
        return minSize;
    }

    public void setMinSize(int minSize) {
        this.minSize = minSize;
    }

    public String getVoiceMessageTemplate() {
        return voiceMessageTemplate;
    }

    public void setVoiceMessageTemplate(String voiceMessageTemplate) {
        this.voiceMessageTemplate = voiceMessageTemplate;
    }
}

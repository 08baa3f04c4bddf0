/*
 * Holds the iceberg-detection settings: visibility, detection mode, size and post-trade-increase
 * thresholds, a voice alert template and colors by id. The mode and the maximum post-trade delay
 * start as null and are filled in by enforceDefaults from the provider platform. Until then
 * getMode and getMaxPostTradeIncreaseDelay throw NullPointerException. getCurrentMaxDelay and
 * getCurrentMinSingleEventSize apply their thresholds only in POST_TRADE_INCREASE mode and return
 * fixed values in every other mode.
 */
package velox.api.layer1.config.beans;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import velox.api.layer1.data.ProviderType;
import velox.api.layer1.settings.StrategySettingsVersion;

@StrategySettingsVersion(currentVersion = 2, compatibleVersions = {})
public class IcebergIndicatorSettings {

    // Tokens used in voice templates. The default template below joins to "$INSTRUMENT $SIDE ice
    // $SIZE".
    public static final String VOICE_TEMPLATE_INSTRUMENT = "$INSTRUMENT";
    public static final String VOICE_TEMPLATE_SIDE = "$SIDE";
    public static final String VOICE_TEMPLATE_SIZE = "$SIZE";

    private static final boolean DEFAULT_IS_VISIBLE = false;
    private static final boolean DEFAULT_VOICE_ENABLED = false;
    private static final int DEFAULT_MIN_SIZE = 1;

    public enum IcebergDetectionMode {
        UNDERFLOW,
        POST_TRADE_INCREASE,
        NATIVE
    }

    // Delays are kept in nanoseconds: 500 µs is 500_000 ns and 50 ms is 50_000_000 ns. Both values
    // fit in an int.
    private static final int DEFAULT_MAX_POST_TRADE_INCREASE_DELAY_FAST = (int) TimeUnit.MICROSECONDS.toNanos(500); // 0.5
                                                                                                                    // ms
    private static final int DEFAULT_MAX_POST_TRADE_INCREASE_DELAY_SLOW = (int) TimeUnit.MILLISECONDS.toNanos(50); // 50
                                                                                                                     // ms
    private static final int DEFAULT_MIN_POST_TRADE_INCREASE_SIZE = 1;
    public static final String DEFAULT_VOICE_MESSAGE_TEMPLATE = VOICE_TEMPLATE_INSTRUMENT + " " + VOICE_TEMPLATE_SIDE
            + " ice " + VOICE_TEMPLATE_SIZE;

    private boolean isGlobalVisible = DEFAULT_IS_VISIBLE;
    // Null here means no mode has been chosen yet.
    private IcebergDetectionMode mode = null;
    private int minSize = DEFAULT_MIN_SIZE;
    private Integer maxPostTradeIncreaseDelay = null;
    private int minPostTradeIncreaseSize = DEFAULT_MIN_POST_TRADE_INCREASE_SIZE;
    private boolean isVoiceEnabled = DEFAULT_VOICE_ENABLED;
    private String voiceMessageTemplate = DEFAULT_VOICE_MESSAGE_TEMPLATE;
    private ProviderType platform = null;
    private Map<String, Color> colors;

    /** Resets mode and delay to platform defaults when the platform changes or they are unset */
    public void enforceDefaults(ProviderType newPlatform) {
        // Defaults are applied again whenever the platform differs or either value is unset, so a
        // user's mode and delay last only while the platform stays the same. Example: going from
        // RITHMIC to GDAX sets NATIVE mode and a delay of 50_000_000 ns.
        if (platform != newPlatform || mode == null || maxPostTradeIncreaseDelay == null) {
            // The platform must be assigned first, because supportsNative reads this field rather
            // than the argument.
            platform = newPlatform;
            mode = supportsNative() ? IcebergDetectionMode.NATIVE : IcebergDetectionMode.POST_TRADE_INCREASE;
            maxPostTradeIncreaseDelay =
                newPlatform == ProviderType.RITHMIC
                    ? DEFAULT_MAX_POST_TRADE_INCREASE_DELAY_FAST
                    : DEFAULT_MAX_POST_TRADE_INCREASE_DELAY_SLOW;
        }
    }

    public boolean supportsNative() {
        // True only for CEDRO and GDAX. Any other platform, including null, gives false.
        return platform == ProviderType.CEDRO || platform == ProviderType.GDAX;
    }

    public boolean isGlobalVisible() {
        return isGlobalVisible;
    }

    public void setGlobalVisible(boolean isGlobalVisible) {
        this.isGlobalVisible = isGlobalVisible;
    }

    public IcebergDetectionMode getMode() {
        // Throws NullPointerException while the mode is unset, that is, before enforceDefaults or
        // after setMode(null).
        return Objects.requireNonNull(mode);
    }

    public void setMode(IcebergDetectionMode value) {
        this.mode = value;
    }

    public int getMinSize() {
        return minSize;
    }

    public void setMinSize(int value) {
        this.minSize = value;
    }

    public int getMaxPostTradeIncreaseDelay() {
        // Unboxing the Integer throws NullPointerException while the delay is still null.
        return maxPostTradeIncreaseDelay;
    }

    public int getCurrentMaxDelay() {
        // Reads the field directly, not through getMode. A null, UNDERFLOW or NATIVE mode
        // therefore gives Integer.MAX_VALUE, and the stored delay is not read, so no exception
        // occurs while it is null.
        return mode == IcebergDetectionMode.POST_TRADE_INCREASE ? getMaxPostTradeIncreaseDelay() : Integer.MAX_VALUE;
    }

    public void setMaxPostTradeIncreaseDelay(int value) {
        this.maxPostTradeIncreaseDelay = value;
    }

    public int getMinPostTradeIncreaseSize() {
        return minPostTradeIncreaseSize;
    }

    public int getCurrentMinSingleEventSize() {
        // In any mode other than POST_TRADE_INCREASE, including a null mode, this returns 0
        // instead of the stored minimum.
        return mode == IcebergDetectionMode.POST_TRADE_INCREASE ? getMinPostTradeIncreaseSize() : 0;
    }

    public void setMinPostTradeIncreaseSize(int value) {
        this.minPostTradeIncreaseSize = value;

    }

    public boolean isVoiceEnabled() {
        return isVoiceEnabled;
    }

    public void setVoiceEnabled(boolean isVoiceEnabled) {
        this.isVoiceEnabled = isVoiceEnabled;
    }

    public String getVoiceMessageTemplate() {
        return voiceMessageTemplate;
    }

    public void setVoiceMessageTemplate(String voiceMessageTemplate) {
        this.voiceMessageTemplate = voiceMessageTemplate;
    }

    public ProviderType getPlatform() {
        return platform;
    }

    // The map is created on first use by either color method. An unknown id returns null.
    public Color getColor(String id) {
        if (colors == null) {
            colors = new HashMap<>();
        }
        return colors.get(id);
    }

    public void setColor(String id, Color color) {
        if (colors == null) {
            colors = new HashMap<>();
        }
        colors.put(id, color);
    }
}
